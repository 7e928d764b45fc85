// Stand-in for com.almworks.structure.commons.license.StructureLicenseManager (the maker's shared library: a
// plugin's licence state), written from the project's calls.
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;

public interface StructureLicenseManager {
  boolean isLicensed();

  LicenseData getEffectiveLicense();
}
