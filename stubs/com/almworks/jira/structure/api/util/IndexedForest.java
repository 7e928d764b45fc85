// Stand-in for com.almworks.jira.structure.api.util.IndexedForest (the structure API), written from its callers:
// a forest prepared for walking by row index.
package com.almworks.jira.structure.api.util;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.raw.Forest;

public final class IndexedForest {
  private final Forest myForest;
  private final LongList myRows;

  public IndexedForest(Forest forest) {
    myForest = forest;
    myRows = forest.getRows();
  }

  /** The number of rows. */
  public int size() {
    return myRows.size();
  }

  /** The row at that index. */
  public long getRow(int index) {
    return myRows.get(index);
  }

  /** The depth of the row at that index (0 for a root). */
  public int getDepth(int index) {
    return myForest.getDepth(index);
  }
}
