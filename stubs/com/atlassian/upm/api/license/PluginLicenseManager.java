// Stand-in for com.atlassian.upm.api.license.PluginLicenseManager (the plugin manager's (UPM) marketplace
// licence of an app), written from the project's calls.
package com.atlassian.upm.api.license;

public interface PluginLicenseManager {
}
