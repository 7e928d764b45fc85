// Stand-in for com.atlassian.query.clause.AndClause (JQL clauses joined by AND), written from the stand-ins'
// calls.
package com.atlassian.query.clause;

import java.util.Collection;

public class AndClause extends MultiClause {
  public AndClause(Collection<? extends Clause> clauses) {
    super(clauses);
  }

  @Override
  public String toString() {
    return join("AND", MultiClause.class);
  }
}
