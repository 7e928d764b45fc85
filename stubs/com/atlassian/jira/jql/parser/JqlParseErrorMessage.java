// Stand-in for com.atlassian.jira.jql.parser.JqlParseErrorMessage (the message of a JQL syntax error: an i18n
// key and its arguments), written from the project's calls.
package com.atlassian.jira.jql.parser;

import com.atlassian.jira.util.I18nHelper;

import java.util.Arrays;

public class JqlParseErrorMessage {
  private final String key;
  private final Object[] arguments;

  /**
   * Takes no line or column, unlike Jira's message, which also records where in the query the
   * error is.
   */
  public JqlParseErrorMessage(String key, Object... arguments) {
    this.key = key;
    this.arguments = arguments;
  }

  public String getLocalizedErrorMessage(I18nHelper i18n) {
    return i18n.getText(key, arguments);
  }

  @Override
  public String toString() {
    return key + " " + Arrays.toString(arguments);
  }
}
