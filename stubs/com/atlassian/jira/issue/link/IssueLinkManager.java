// Stand-in for com.atlassian.jira.issue.link.IssueLinkManager (Jira's issue link manager), written from the
// project's calls.
package com.atlassian.jira.issue.link;

public interface IssueLinkManager {
}
