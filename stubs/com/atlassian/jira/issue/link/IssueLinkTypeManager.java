// Stand-in for com.atlassian.jira.issue.link.IssueLinkTypeManager (Jira's issue link types), written from the
// stand-ins' calls.
package com.atlassian.jira.issue.link;

public interface IssueLinkTypeManager {
  /** The link type, or null when none has the id. */
  IssueLinkType getIssueLinkType(Long id);
}
