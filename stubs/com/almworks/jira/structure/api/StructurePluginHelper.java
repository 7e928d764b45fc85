// Stand-in for com.almworks.jira.structure.api.StructurePluginHelper (the structure API), written from its callers:
// the current user and what they may do, i18n, and JQL parsing and search, over the stand-in Jira.
package com.almworks.jira.structure.api;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.standin.Site;
import com.atlassian.jira.standin.StandInJira;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;

public class StructurePluginHelper {
  private final StandInJira myJira;

  public StructurePluginHelper(StandInJira jira) {
    myJira = jira;
  }

  public ApplicationUser getUser() {
    return myJira.getAuthenticationContext().getLoggedInUser();
  }

  public boolean isAuthenticated() {
    return getUser() != null;
  }

  public boolean isAdmin() {
    return isAdmin(getUser());
  }

  public boolean isAdmin(ApplicationUser user) {
    return user != null && myJira.isAdmin(user);
  }

  public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
    return user != null && myJira.hasPermission(permission, user);
  }

  /** Whether the current user is signed in and may use structures (the site user's structureAccess). */
  public boolean isStructureAvailableToCurrentUser() {
    Site.User siteUser = siteUser(getUser());
    return siteUser != null && siteUser.structureAccess;
  }

  /** Whether the user is signed in and may create structures (the site user's createStructures). */
  public boolean isCreateStructureAllowed(ApplicationUser user) {
    Site.User siteUser = siteUser(user);
    return siteUser != null && siteUser.createStructures;
  }

  public I18nHelper getI18n() {
    return myJira.getI18nHelper();
  }

  public JiraAuthenticationContext getAuthenticationContext() {
    return myJira.getAuthenticationContext();
  }

  public UserManager getUserManager() {
    return myJira.getUserManager();
  }

  public JqlQueryParser getJqlQueryParser() {
    return myJira.getJqlQueryParser();
  }

  public SearchService getSearchService() {
    return myJira.getSearchService();
  }

  /** Ids of the issues that the query finds for the current user, as a list sorted by id. */
  public LongList searchQuery(Query query) {
    LongArray result = new LongArray();
    for (Issue issue : myJira.search(getUser(), query)) result.add(issue.getId());
    return result;
  }

  /**
   * Adds to {@code result} those of the sorted {@code issues} that the query matches. The site's issues carry no
   * issue security, so {@code overrideSecurity} changes nothing.
   */
  public void matchIssuesSorted(LongList issues, Query query, boolean overrideSecurity, LongCollector result) {
    for (LongIterator it = issues.iterator(); it.hasNext(); ) {
      long issueId = it.nextValue();
      Issue issue = myJira.getIssue(issueId);
      if (issue != null && myJira.matches(issue, query)) result.add(issueId);
    }
  }

  private Site.User siteUser(ApplicationUser user) {
    return user == null ? null : myJira.siteUser(user);
  }
}
