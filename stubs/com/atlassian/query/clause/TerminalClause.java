// Stand-in for com.atlassian.query.clause.TerminalClause (one JQL condition: field, operator, values),
// written from the stand-ins' calls.
package com.atlassian.query.clause;

import com.atlassian.jira.standin.StandInJql;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TerminalClause implements Clause {
  private final String myName;
  private final Operator myOperator;
  private final List<String> myValues;

  /**
   * {@code values}: none for IS and IS_NOT (their operand is EMPTY), any number for IN and NOT_IN, one for
   * the other operators.
   */
  public TerminalClause(String name, Operator operator, List<String> values) {
    // Jira's TerminalClauseImpl takes an Operand instead, so it can also hold forms such as =
    // EMPTY; here the operator alone decides how many values there must be.
    int n = values.size();
    boolean list = operator == Operator.IN || operator == Operator.NOT_IN;
    boolean empty = operator == Operator.IS || operator == Operator.IS_NOT;
    if (empty ? n != 0 : !list && n != 1) throw new IllegalArgumentException(operator + " with " + n + " values");
    myName = name;
    myOperator = operator;
    myValues = Collections.unmodifiableList(new ArrayList<>(values));
  }

  public TerminalClause(String name, Operator operator, String value) {
    this(name, operator, Collections.singletonList(value));
  }

  public String getName() {
    return myName;
  }

  public Operator getOperator() {
    return myOperator;
  }

  /** The operand's values; none when the operand is EMPTY. */
  public List<String> getValues() {
    return myValues;
  }

  @Override
  public List<Clause> getClauses() {
    return Collections.emptyList();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(StandInJql.quote(myName)).append(' ').append(myOperator.getDisplayString()).append(' ');
    switch (myOperator) {
      case IS:
      case IS_NOT:
        return sb.append("EMPTY").toString();
      case IN:
      case NOT_IN:
        sb.append('(');
        for (int i = 0; i < myValues.size(); i++) sb.append(i > 0 ? ", " : "").append(StandInJql.quote(myValues.get(i)));
        return sb.append(')').toString();
      default:
        return sb.append(StandInJql.quote(myValues.get(0))).toString();
    }
  }
}
