// Stand-in for com.atlassian.jira.issue.resolution.Resolution (a Jira resolution), written from the project's
// calls.
package com.atlassian.jira.issue.resolution;

public interface Resolution {
  String getId();

  String getName();
}
