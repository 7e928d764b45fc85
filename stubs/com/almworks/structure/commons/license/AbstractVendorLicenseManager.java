// Stand-in for com.almworks.structure.commons.license.AbstractVendorLicenseManager (the maker's shared
// library: a plugin's licence sold by the vendor itself, checked against its certificates), written from the
// project's calls. The licence key is read from the application property at the licence key path and handed
// to the certificate manager, which refuses it: no vendor licence is ever valid here.
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;

public abstract class AbstractVendorLicenseManager {
  private final ApplicationProperties myApplicationProperties;
  private final CertificateManager myCertificateManager;
  private final long myProductId;
  private final String myLicenseKeyPath;

  protected AbstractVendorLicenseManager(ApplicationProperties applicationProperties,
    JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager,
    AppSupportStoreReader appSupportStore, PluginAccessor pluginAccessor, SyncToolsFactory syncToolsFactory,
    long productId, String licenseKeyPath, String licenseStartTimePath)
  {
    myApplicationProperties = applicationProperties;
    myCertificateManager = certificateManager;
    myProductId = productId;
    myLicenseKeyPath = licenseKeyPath;
  }

  protected abstract String getPluginKey();

  /**
   * The vendor licence the stored key carries, or null when there is no key or it does not check out.
   */
  public LicenseData getLicense() {
    String key = myApplicationProperties.getString(myLicenseKeyPath);
    return key == null ? null : myCertificateManager.decode(key, myProductId);
  }
}
