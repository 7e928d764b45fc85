// Stand-in for com.atlassian.jira.bc.issue.search.SearchService (Jira's search service), written from the
// project's calls.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.Query;

public interface SearchService {
  MessageSet validateQuery(ApplicationUser user, Query query);

  String getJqlString(Query query);
}
