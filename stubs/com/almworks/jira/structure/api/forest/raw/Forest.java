// Stand-in for com.almworks.jira.structure.api.forest.raw.Forest (the structure API), written from its callers:
// the rows of a forest, in order, each with its depth (0 for a root).
package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.LongList;

public interface Forest {
  LongList getRows();

  /** The depth of the row at that index: 0 for a root, one more than its parent for the others. */
  int getDepth(int index);
}
