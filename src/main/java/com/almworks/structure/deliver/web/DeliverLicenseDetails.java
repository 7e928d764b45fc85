/*
 * Supplies the Deliver-specific values for the inherited license details page: its redirect path,
 * its plugin key, and links for evaluation, sales and renewal mail, the plugin manager and
 * Marketplace. All collaborators pass straight to the superclass, and the links read the server ID
 * and base URL through inherited fields.
 */
package com.almworks.structure.deliver.web;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.license.web.AbstractLicenseDetailsAction;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;

public class DeliverLicenseDetails extends AbstractLicenseDetailsAction {
  public DeliverLicenseDetails(StructureLicenseManager licenseManager, JiraLicenseManager jiraLicenseManager, ApplicationProperties applicationProperties, PluginAccessor pluginAccessor) {
    super(licenseManager, jiraLicenseManager, applicationProperties, pluginAccessor);
  }

  @Override
  protected String getLicenseRedirect() {
    return "/secure/admin/DeliverLicenseDetails.jspa";
  }

  @Override
  protected String getPluginKey() {
    // The plugin manager and Marketplace links below both end in this key, so changing it changes
    // both.
    return "com.almworks.structure.deliver";
  }

  @SuppressWarnings("unused")
  @Override
  public String getEvaluationUrl() {
    return "https://vendor.example/deliver/evaluate.html?serverId=" + StructureUtil.encodeURL(myJiraLicenseManager.getServerId());
  }

  @SuppressWarnings("unused")
  @Override
  public String getEvaluationMailUrl() {
    // Each whitespace character in the subject prefix becomes %20 so the mailto link holds no raw
    // spaces, while the server ID goes through StructureUtil.encodeURL.
    return "mailto:sales@vendor.example?subject=" + "Deliver License Request, Server ID ".replaceAll("\\s", "%20") + StructureUtil.encodeURL(myJiraLicenseManager.getServerId());
  }

  @Override
  public String getRenewalMailUrl() {
    // Built the same way as the evaluation mail link, with only the subject text changed.
    return "mailto:sales@vendor.example?subject=" + "Deliver Renewal Request, Server ID ".replaceAll("\\s", "%20") + StructureUtil.encodeURL(myJiraLicenseManager.getServerId());
  }

  @SuppressWarnings("unused")
  @Override
  public String getUpmManageUrl() {
    return myApplicationProperties.getBaseUrl() + "/plugins/servlet/upm#manage/" + getPluginKey();
  }

  @SuppressWarnings("unused")
  @Override
  public String getMarketplaceUrl() {
    return "https://marketplace.atlassian.com/plugins/" + getPluginKey();
  }
}
