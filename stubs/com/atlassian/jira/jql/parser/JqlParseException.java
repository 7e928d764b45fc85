// Stand-in for com.atlassian.jira.jql.parser.JqlParseException (Jira's JQL syntax error), written from the
// project's calls.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {
  private final JqlParseErrorMessage parseErrorMessage;

  public JqlParseException(JqlParseErrorMessage parseErrorMessage) {
    super(String.valueOf(parseErrorMessage));
    this.parseErrorMessage = parseErrorMessage;
  }

  public JqlParseErrorMessage getParseErrorMessage() {
    return parseErrorMessage;
  }
}
