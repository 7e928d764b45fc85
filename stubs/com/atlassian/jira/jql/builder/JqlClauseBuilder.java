// Stand-in for com.atlassian.jira.jql.builder.JqlClauseBuilder (Jira's JQL where-clause builder), written
// from the project's calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

public interface JqlClauseBuilder {
  JqlClauseBuilder and();

  ConditionBuilder issueType();

  ConditionBuilder statusCategory();

  ConditionBuilder updated();

  Query buildQuery();
}
