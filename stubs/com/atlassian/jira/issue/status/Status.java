// Stand-in for com.atlassian.jira.issue.status.Status (a Jira status; statuses are compared as attribute
// values), written from the project's calls and the stand-ins'.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status extends Comparable<Status> {
  String getId();

  StatusCategory getStatusCategory();
}
