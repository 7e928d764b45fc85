// Stand-in for com.atlassian.jira.jql.builder.JqlQueryBuilder (Jira's JQL query builder), written from the
// project's calls. Clauses added to the where-builder are joined by AND (the only connector the project
// uses); a builder started from a query keeps its where clause as the first of them.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JqlQueryBuilder {
  private final List<Clause> myClauses = new ArrayList<>();
  private final JqlClauseBuilder myWhere = new Where();

  private JqlQueryBuilder(Query query) {
    if (query != null && query.getWhereClause() != null) myClauses.add(query.getWhereClause());
  }

  public static JqlQueryBuilder newBuilder() {
    return new JqlQueryBuilder(null);
  }

  public static JqlQueryBuilder newBuilder(Query query) {
    return new JqlQueryBuilder(query);
  }

  public JqlClauseBuilder where() {
    return myWhere;
  }

  private final class Where implements JqlClauseBuilder {
    @Override
    public JqlClauseBuilder and() {
      return this;
    }

    @Override
    public ConditionBuilder issueType() {
      return new Condition("issuetype");
    }

    @Override
    public ConditionBuilder statusCategory() {
      return new Condition("statusCategory");
    }

    @Override
    public ConditionBuilder updated() {
      return new Condition("updated");
    }

    @Override
    public Query buildQuery() {
      Clause where = myClauses.isEmpty() ? null : myClauses.size() == 1 ? myClauses.get(0) : new AndClause(myClauses);
      // The order-by clause is always null, so a builder made from a query keeps only its where
      // clause, unlike Jira's builder, which also copies the query's ordering.
      return new QueryImpl(where, null);
    }
  }

  private final class Condition implements ConditionBuilder {
    private final String myField;

    Condition(String field) {
      myField = field;
    }

    @Override
    public ValueBuilder eq() {
      return value -> add(new TerminalClause(myField, Operator.EQUALS, value));
    }

    @Override
    public ValueBuilder gtEq() {
      return value -> add(new TerminalClause(myField, Operator.GREATER_THAN_EQUALS, value));
    }

    @Override
    public JqlClauseBuilder in(String... values) {
      return add(new TerminalClause(myField, Operator.IN, Arrays.asList(values)));
    }

    private JqlClauseBuilder add(Clause clause) {
      myClauses.add(clause);
      return myWhere;
    }
  }
}
