// Stand-in for com.almworks.jira.structure.api.extension.license.AppSupportInfo (the structure API), written from its
// callers: an app's product, version, licence and user count, as reported to the structure core.
package com.almworks.jira.structure.api.extension.license;

public interface AppSupportInfo {
  String getProductKey();

  String getProductVersion();

  LicenseData getLicense();

  Integer getUserCount();
}
