// Stand-in for com.atlassian.jira.issue.CustomFieldManager (Jira's custom field manager), written from the
// project's calls.
package com.atlassian.jira.issue;

public interface CustomFieldManager {
  boolean exists(String id);
}
