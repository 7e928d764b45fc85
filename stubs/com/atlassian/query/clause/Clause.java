// Stand-in for com.atlassian.query.clause.Clause (a node of a JQL where clause), written from the stand-ins'
// calls. toString() gives the clause as JQL text that parses back to it.
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {
  /** The sub-clauses; none for a terminal clause. */
  List<Clause> getClauses();
}
