// Stand-in for com.atlassian.query.QueryImpl (a JQL query: where clause, sort and text), written from the
// stand-ins' calls (the JQL parser and builder).
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public class QueryImpl implements Query {
  private final Clause myWhereClause;
  private final String myOrderBy;
  private final String myQueryString;

  /**
   * {@code orderBy}: the text after ORDER BY, or null; {@code queryString}: the text the query was parsed from,
   * or null for a built query (its text is rendered from the clause).
   */
  public QueryImpl(Clause whereClause, String orderBy, String queryString) {
    myWhereClause = whereClause;
    myOrderBy = orderBy;
    myQueryString = queryString != null ? queryString : render(whereClause, orderBy);
  }

  private static String render(Clause where, String orderBy) {
    String text = where == null ? "" : where.toString();
    if (orderBy == null) return text;
    return text.isEmpty() ? "ORDER BY " + orderBy : text + " ORDER BY " + orderBy;
  }

  @Override
  public String getQueryString() {
    return myQueryString;
  }

  @Override
  public Clause getWhereClause() {
    return myWhereClause;
  }

  /** The text after ORDER BY, or null. */
  public String getOrderBy() {
    return myOrderBy;
  }

  @Override
  public String toString() {
    return myQueryString;
  }
}
