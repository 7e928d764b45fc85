// Stand-in for com.almworks.jira.structure.api.extension.license.LicenseData (the structure API), written from its
// callers: the details of an app's licence.
package com.almworks.jira.structure.api.extension.license;

public class LicenseData {
}
