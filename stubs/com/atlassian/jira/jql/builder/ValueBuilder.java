// Stand-in for com.atlassian.jira.jql.builder.ValueBuilder (Jira's JQL builder step that gives the value of a
// clause), written from the project's calls.
package com.atlassian.jira.jql.builder;

public interface ValueBuilder {
  JqlClauseBuilder string(String value);
}
