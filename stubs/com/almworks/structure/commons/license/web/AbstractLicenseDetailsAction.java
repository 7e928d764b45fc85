// Stand-in for com.almworks.structure.commons.license.web.AbstractLicenseDetailsAction (the maker's shared
// library: base of a plugin's licence details admin page), written from the project's calls. The page shows the
// licence state (licensed, the effective licence, whether it or its maintenance ends soon), the plugin's version,
// the server id and the links the plugin's action gives.
package com.almworks.structure.commons.license.web;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.structure.commons.license.LicenseUtil;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.web.KotlinWebAction;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;

public abstract class AbstractLicenseDetailsAction extends KotlinWebAction {
  private final StructureLicenseManager myLicenseManager;
  protected final JiraLicenseManager myJiraLicenseManager;
  protected final ApplicationProperties myApplicationProperties;
  private final PluginAccessor myPluginAccessor;

  protected AbstractLicenseDetailsAction(StructureLicenseManager licenseManager, JiraLicenseManager jiraLicenseManager,
    ApplicationProperties applicationProperties, PluginAccessor pluginAccessor)
  {
    myLicenseManager = licenseManager;
    myJiraLicenseManager = jiraLicenseManager;
    myApplicationProperties = applicationProperties;
    myPluginAccessor = pluginAccessor;
  }

  /**
   * Where the page sends the browser back to, relative to the base URL.
   */
  protected abstract String getLicenseRedirect();

  protected abstract String getPluginKey();

  public abstract String getEvaluationUrl();

  public abstract String getEvaluationMailUrl();

  public abstract String getRenewalMailUrl();

  public abstract String getUpmManageUrl();

  public abstract String getMarketplaceUrl();

  @Override
  protected String action() {
    return "success";
  }

  public boolean isLicensed() {
    return myLicenseManager.isLicensed();
  }

  public LicenseData getLicense() {
    return myLicenseManager.getEffectiveLicense();
  }

  public boolean isLicenseExpiringSoon() {
    return LicenseUtil.isExpiringSoon(getLicense(), System.currentTimeMillis());
  }

  public boolean isMaintenanceExpiringSoon() {
    return LicenseUtil.isMaintenanceExpiringSoon(getLicense(), System.currentTimeMillis());
  }

  /**
   * The installed plugin's version, or null.
   */
  public String getPluginVersion() {
    Plugin plugin = myPluginAccessor.getPlugin(getPluginKey());
    return plugin == null ? null : plugin.getVersion();
  }

  public String getServerId() {
    return myJiraLicenseManager.getServerId();
  }

  public String getBaseUrl() {
    return myApplicationProperties.getBaseUrl();
  }

  /**
   * The page's own address, where it sends the browser back to.
   */
  public String getLicenseRedirectUrl() {
    return getBaseUrl() + getLicenseRedirect();
  }
}
