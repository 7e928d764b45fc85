// Stand-in for com.atlassian.jira.issue.link.IssueLinkManager (Jira's issue link manager), written from the
// project's calls and the stand-ins'.
package com.atlassian.jira.issue.link;

import java.util.List;

public interface IssueLinkManager {
  /** The links whose source is the issue. */
  List<IssueLink> getOutwardLinks(Long sourceId);
}
