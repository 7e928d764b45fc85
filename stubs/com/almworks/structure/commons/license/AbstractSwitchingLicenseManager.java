// Stand-in for com.almworks.structure.commons.license.AbstractSwitchingLicenseManager (the maker's shared
// library: a plugin's licence, taken from the marketplace or from the vendor, whichever is valid), written
// from the project's calls. A valid marketplace licence wins, then a valid vendor licence; with neither, the
// marketplace or vendor licence there is (invalid), else "none".
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

public abstract class AbstractSwitchingLicenseManager implements StructureLicenseManager {
  private final PluginLicenseManager myPluginLicenseManager;
  protected final PluginAccessor myPluginAccessor;
  protected final SyncToolsFactory mySyncToolsFactory;
  private final AbstractVendorLicenseManager myVendorManager;

  /**
   * The plugin accessor and sync tools are stored before the vendor side is created, so that
   * createVendorManager can pass them on.
   */
  protected AbstractSwitchingLicenseManager(ApplicationProperties applicationProperties,
    JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager,
    PluginLicenseManager pluginLicenseManager, AppSupportStoreReader appSupportStore, PluginAccessor pluginAccessor,
    SyncToolsFactory syncToolsFactory)
  {
    myPluginLicenseManager = pluginLicenseManager;
    myPluginAccessor = pluginAccessor;
    mySyncToolsFactory = syncToolsFactory;
    myVendorManager = createVendorManager(applicationProperties, jiraLicenseManager, certificateManager, appSupportStore);
  }

  protected abstract AbstractVendorLicenseManager createVendorManager(ApplicationProperties applicationProperties,
    JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager, AppSupportStoreReader appSupportStore);

  @Override
  public boolean isLicensed() {
    return getEffectiveLicense().isValid();
  }

  @Override
  public LicenseData getEffectiveLicense() {
    PluginLicense license = myPluginLicenseManager.getLicense();
    LicenseData marketplace = license == null ? null : new LicenseData(license.isValid(), "marketplace",
      license.getLicensee(), license.isEvaluation(), license.getExpiryDate(), license.getMaintenanceExpiryDate(),
      license.getMaximumNumberOfUsers());
    if (marketplace != null && marketplace.isValid()) return marketplace;
    LicenseData vendor = myVendorManager.getLicense();
    if (vendor != null && vendor.isValid()) return vendor;
    if (marketplace != null) return marketplace;
    if (vendor != null) return vendor;
    return new LicenseData(false, "none", null, false, null, null, null);
  }
}
