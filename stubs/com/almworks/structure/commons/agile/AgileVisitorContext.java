// Stand-in for com.almworks.structure.commons.agile.AgileVisitorContext (the maker's shared library: where
// an agile forest walk stands), written from the project's calls.
package com.almworks.structure.commons.agile;

import java.util.List;

public interface AgileVisitorContext {
  /**
   * The row visited.
   */
  long getRow();

  /**
   * The issue of the row visited.
   */
  long getIssueId();

  /**
   * The row of the nearest epic above the row visited, or 0 when there is none.
   */
  long getDetaRow();

  /**
   * The rows of the epics above the row visited, the topmost first.
   */
  List<Long> getEpicPath();
}
