// Stand-in for com.atlassian.jira.jql.parser.JqlQueryParser (Jira's JQL parser), written from the project's
// calls.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

public interface JqlQueryParser {
  Query parseQuery(String jql) throws JqlParseException;
}
