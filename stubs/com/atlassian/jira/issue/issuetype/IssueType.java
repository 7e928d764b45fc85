// Stand-in for com.atlassian.jira.issue.issuetype.IssueType (a Jira issue type), written from the project's
// calls.
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
  String getId();

  String getName();
}
