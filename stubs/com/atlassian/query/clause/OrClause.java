// Stand-in for com.atlassian.query.clause.OrClause (JQL clauses joined by OR), written from the stand-ins'
// calls.
package com.atlassian.query.clause;

import java.util.Collection;

public class OrClause extends MultiClause {
  public OrClause(Collection<? extends Clause> clauses) {
    super(clauses);
  }

  @Override
  public String toString() {
    return join("OR", OrClause.class);
  }
}
