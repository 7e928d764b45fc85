// Stand-in for com.atlassian.jira.issue.Issue (a Jira issue), written from the project's calls.
package com.atlassian.jira.issue;

public interface Issue {
  String getResolutionId();
}
