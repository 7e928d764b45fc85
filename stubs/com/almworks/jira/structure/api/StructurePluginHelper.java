// Stand-in for com.almworks.jira.structure.api.StructurePluginHelper (the structure API), written from its callers:
// the current user and what they may do, i18n, and JQL parsing and search.
package com.almworks.jira.structure.api;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongList;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;

public class StructurePluginHelper {
  public ApplicationUser getUser() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public boolean isAuthenticated() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public boolean isAdmin() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public boolean isAdmin(ApplicationUser user) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public boolean isStructureAvailableToCurrentUser() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public boolean isCreateStructureAllowed(ApplicationUser user) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public I18nHelper getI18n() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public JiraAuthenticationContext getAuthenticationContext() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public UserManager getUserManager() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public JqlQueryParser getJqlQueryParser() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public SearchService getSearchService() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /** Ids of the issues that the query finds, as a list. */
  public LongList searchQuery(Query query) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /** Adds to {@code result} those of the sorted {@code issues} that the query matches. */
  public void matchIssuesSorted(LongList issues, Query query, boolean overrideSecurity, LongCollector result) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
