// Stand-in for com.almworks.structure.commons.license.AbstractVendorLicenseManager (the maker's shared
// library: a plugin's licence sold by the vendor itself, checked against its certificates), written from the
// project's calls.
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.AppSupportStoreReader;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;

public abstract class AbstractVendorLicenseManager {
  private final ApplicationProperties myApplicationProperties;
  private final JiraLicenseManager myJiraLicenseManager;
  private final CertificateManager myCertificateManager;
  private final AppSupportStoreReader myAppSupportStore;
  private final PluginAccessor myPluginAccessor;
  private final SyncToolsFactory mySyncToolsFactory;
  private final long myProductId;
  private final String myLicenseKeyPath;
  private final String myLicenseStartTimePath;

  protected AbstractVendorLicenseManager(ApplicationProperties applicationProperties,
    JiraLicenseManager jiraLicenseManager, CertificateManager certificateManager,
    AppSupportStoreReader appSupportStore, PluginAccessor pluginAccessor, SyncToolsFactory syncToolsFactory,
    long productId, String licenseKeyPath, String licenseStartTimePath)
  {
    myApplicationProperties = applicationProperties;
    myJiraLicenseManager = jiraLicenseManager;
    myCertificateManager = certificateManager;
    myAppSupportStore = appSupportStore;
    myPluginAccessor = pluginAccessor;
    mySyncToolsFactory = syncToolsFactory;
    myProductId = productId;
    myLicenseKeyPath = licenseKeyPath;
    myLicenseStartTimePath = licenseStartTimePath;
  }

  protected abstract String getPluginKey();
}
