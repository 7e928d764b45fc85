// Stand-in for com.atlassian.jira.jql.builder.JqlQueryBuilder (Jira's JQL query builder), written from the
// project's calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

public class JqlQueryBuilder {
  public static JqlQueryBuilder newBuilder() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public static JqlQueryBuilder newBuilder(Query query) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public JqlClauseBuilder where() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
