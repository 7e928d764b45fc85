// Stand-in for com.atlassian.query.Query (a parsed JQL query), written from the project's calls and the
// stand-ins'.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public interface Query {
  /** The JQL text. */
  String getQueryString();

  /** The where clause, or null when the query has none (it finds every issue). */
  Clause getWhereClause();
}
