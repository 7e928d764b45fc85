// Stand-in for com.atlassian.query.operator.Operator (the operator of a JQL clause), written from the
// stand-ins' calls (the JQL parser, builder and evaluator).
package com.atlassian.query.operator;

/**
 * Jira's enum has more operators, such as LIKE, WAS and CHANGED.
 */
public enum Operator {
  EQUALS("="), NOT_EQUALS("!="), IN("in"), NOT_IN("not in"), GREATER_THAN(">"), GREATER_THAN_EQUALS(">="),
  LESS_THAN("<"), LESS_THAN_EQUALS("<="), IS("is"), IS_NOT("is not");

  private final String myDisplayString;

  Operator(String displayString) {
    myDisplayString = displayString;
  }

  public String getDisplayString() {
    return myDisplayString;
  }
}
