// Stand-in for com.atlassian.query.QueryImpl (a JQL query: where clause and text), written from the
// stand-ins' calls (the JQL parser and builder).
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public class QueryImpl implements Query {
  private final Clause myWhereClause;
  private final String myQueryString;

  /**
   * {@code queryString}: the text the query was parsed from, or null for a built query (its text is rendered from
   * the clause).
   */
  public QueryImpl(Clause whereClause, String queryString) {
    myWhereClause = whereClause;
    // Jira's QueryImpl keeps a missing text null; this stub renders it from the clause instead.
    myQueryString = queryString != null ? queryString : whereClause == null ? "" : whereClause.toString();
  }

  @Override
  public String getQueryString() {
    return myQueryString;
  }

  @Override
  public Clause getWhereClause() {
    return myWhereClause;
  }

  @Override
  public String toString() {
    return myQueryString;
  }
}
