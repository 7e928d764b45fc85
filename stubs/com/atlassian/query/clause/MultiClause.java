// Stand-in host: the common part of the AND and OR clauses of a JQL where clause.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class MultiClause implements Clause {
  private final List<Clause> myClauses;

  protected MultiClause(Collection<? extends Clause> clauses) {
    if (clauses.isEmpty()) throw new IllegalArgumentException("no sub-clauses");
    myClauses = Collections.unmodifiableList(new ArrayList<>(clauses));
  }

  @Override
  public List<Clause> getClauses() {
    return myClauses;
  }

  protected String join(String connector, Class<? extends Clause> parenthesized) {
    StringBuilder sb = new StringBuilder();
    for (Clause clause : myClauses) {
      if (sb.length() > 0) sb.append(' ').append(connector).append(' ');
      boolean wrap = parenthesized.isInstance(clause);
      sb.append(wrap ? "(" : "").append(clause).append(wrap ? ")" : "");
    }
    return sb.toString();
  }
}
