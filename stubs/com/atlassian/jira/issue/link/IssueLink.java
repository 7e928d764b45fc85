// Stand-in for com.atlassian.jira.issue.link.IssueLink (a link between two Jira issues), written from the
// stand-ins' calls.
package com.atlassian.jira.issue.link;

public interface IssueLink {
  Long getLinkTypeId();

  Long getDestinationId();
}
