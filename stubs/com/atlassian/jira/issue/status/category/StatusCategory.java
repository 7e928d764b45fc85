// Stand-in for com.atlassian.jira.issue.status.category.StatusCategory (a Jira status category (new,
// indeterminate, done)), written from the project's calls.
package com.atlassian.jira.issue.status.category;

public interface StatusCategory {
  /** new, indeterminate or done */
  String getKey();
}
