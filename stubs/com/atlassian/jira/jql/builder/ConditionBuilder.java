// Stand-in for com.atlassian.jira.jql.builder.ConditionBuilder (Jira's JQL builder step that picks the
// operator of a clause), written from the project's calls.
package com.atlassian.jira.jql.builder;

public interface ConditionBuilder {
  ValueBuilder eq();

  ValueBuilder gtEq();

  JqlClauseBuilder in(String... values);
}
