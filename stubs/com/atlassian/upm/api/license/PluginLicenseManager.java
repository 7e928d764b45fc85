// Stand-in for com.atlassian.upm.api.license.PluginLicenseManager (the plugin manager's (UPM) marketplace
// licence of an app), written from the project's calls (through AbstractSwitchingLicenseManager).
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

/**
 * UPM returns an Option here, empty when unlicensed, never null.
 */
public interface PluginLicenseManager {
  /**
   * The app's marketplace licence, or null when none is installed.
   */
  PluginLicense getLicense();
}
