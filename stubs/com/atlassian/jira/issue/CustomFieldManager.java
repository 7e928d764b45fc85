// Stand-in for com.atlassian.jira.issue.CustomFieldManager (Jira's custom field manager), written from the
// project's calls and the stand-ins'.
package com.atlassian.jira.issue;

public interface CustomFieldManager {
  /** Whether a custom field has the id ("customfield_10100"). */
  boolean exists(String id);
}
