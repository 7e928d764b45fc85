// Stand-in for com.almworks.structure.commons.license.web.AbstractLicenseDetailsAction (the maker's shared
// library: base of a plugin's licence details admin page), written from the project's calls.
package com.almworks.structure.commons.license.web;

import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;

public abstract class AbstractLicenseDetailsAction {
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
}
