// Stand-in for com.almworks.structure.commons.agile.GreenHopperIntegration (the maker's shared library: the
// agile side of Jira: epics and boards), written from the project's calls: the epic issue type, epic link field
// and link type of the site's "agile", and the site's "boards" with their JQL, over the stand-in Jira.
package com.almworks.structure.commons.agile;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.standin.Site;
import com.atlassian.jira.standin.StandInJira;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import java.util.ArrayList;
import java.util.List;

public class GreenHopperIntegration {
  private final Site mySite;
  private final StandInJira myJira;

  public GreenHopperIntegration(Site site, StandInJira jira) {
    mySite = site;
    myJira = jira;
  }

  /**
   * The epic issue type, or null.
   */
  public IssueType getEpicIssueType() {
    String id = mySite.agile == null ? null : mySite.agile.epicIssueTypeId;
    return id == null ? null : myJira.getIssueType(id);
  }

  /**
   * The epic link custom field, or null.
   */
  public CustomField getEpicLinkCustomField() {
    Long id = mySite.agile == null ? null : mySite.agile.epicLinkFieldId;
    return id == null ? null : myJira.getCustomField(id);
  }

  /**
   * The issue link type linking stories to their epics, or null.
   */
  public IssueLinkType getEpicLinkType() {
    Long id = mySite.agile == null ? null : mySite.agile.epicLinkTypeId;
    return id == null ? null : myJira.getIssueLinkType(id);
  }

  /**
   * The boards the user can see (every board of the site).
   */
  public List<RapidView> getRapidViews(ApplicationUser user) {
    List<RapidView> result = new ArrayList<>();
    for (Site.Board board : mySite.boards) result.add(new RapidView(board.id, board.name));
    return result;
  }

  /**
   * The query of the board's filter, or null when there is no such board.
   */
  public Query getRapidViewFilterQuery(ApplicationUser user, long rapidViewId) {
    for (Site.Board board : mySite.boards) {
      if (board.id != rapidViewId) continue;
      try {
        return myJira.getJqlQueryParser().parseQuery(board.jql);
      } catch (JqlParseException e) {
        throw new IllegalArgumentException("board #" + rapidViewId + " has JQL that does not parse: " + board.jql, e);
      }
    }
    return null;
  }
}
