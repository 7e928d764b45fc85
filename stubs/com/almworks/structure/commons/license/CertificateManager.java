// Stand-in for com.almworks.structure.commons.license.CertificateManager (the maker's shared library: the
// certificates vendor licences are checked against), written from the project's calls.
package com.almworks.structure.commons.license;

public class CertificateManager {
}
