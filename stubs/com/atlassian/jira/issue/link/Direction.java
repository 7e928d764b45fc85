// Stand-in for com.atlassian.jira.issue.link.Direction (the direction of a Jira issue link), written from the
// project's calls.
package com.atlassian.jira.issue.link;

/**
 * Only IN is declared here; Jira's Direction also has OUT.
 */
public enum Direction {
  IN
}
