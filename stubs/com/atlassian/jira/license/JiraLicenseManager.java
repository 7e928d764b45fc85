// Stand-in for com.atlassian.jira.license.JiraLicenseManager (Jira's licence manager), written from the
// project's calls.
package com.atlassian.jira.license;

public interface JiraLicenseManager {
  String getServerId();
}
