// Stand-in for com.almworks.structure.commons.license.CertificateManager (the maker's shared library: the
// certificates vendor licences are checked against), written from the project's calls. No certificate is here to
// check a vendor licence key against, so every key is refused.
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;

public class CertificateManager {
  /**
   * The licence the key carries for the product, when the key checks out against the vendor's certificates; here
   * never: null.
   */
  public LicenseData decode(String licenseKey, long productId) {
    return null;
  }
}
