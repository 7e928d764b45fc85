// Stand-in for com.almworks.structure.commons.agile.GreenHopperIntegration (the maker's shared library: the
// agile side of Jira: epics and boards), written from the project's calls.
package com.almworks.structure.commons.agile;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import java.util.List;

public class GreenHopperIntegration {
  /**
   * The epic issue type, or null.
   */
  public IssueType getEpicIssueType() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /**
   * The epic link custom field, or null.
   */
  public CustomField getEpicLinkCustomField() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /**
   * The issue link type linking stories to their epics, or null.
   */
  public IssueLinkType getEpicLinkType() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /**
   * The boards the user can see.
   */
  public List<RapidView> getRapidViews(ApplicationUser user) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /**
   * The query of the board's filter, or null.
   */
  public Query getRapidViewFilterQuery(ApplicationUser user, long rapidViewId) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
