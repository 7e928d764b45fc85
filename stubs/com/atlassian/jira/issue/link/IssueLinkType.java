// Stand-in for com.atlassian.jira.issue.link.IssueLinkType (a Jira issue link type), written from the
// project's calls.
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
  Long getId();
}
