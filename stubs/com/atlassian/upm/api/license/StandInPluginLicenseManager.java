// Stand-in for the plugin manager's (UPM) marketplace licence of an app (an implementation of
// com.atlassian.upm.api.license.PluginLicenseManager), written from its callers: no licence is installed, so the
// app is unpaid. Only a test's own call to setLicenseForTests installs one.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

public class StandInPluginLicenseManager implements PluginLicenseManager {
  private volatile PluginLicense myLicense;

  @Override
  public PluginLicense getLicense() {
    return myLicense;
  }

  /**
   * For tests only: installs this licence (null removes it).
   */
  public void setLicenseForTests(PluginLicense license) {
    myLicense = license;
  }
}
