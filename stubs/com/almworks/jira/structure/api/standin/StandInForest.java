// Stand-in host for the structure API: a forest held as its rows in order, each with its depth.
package com.almworks.jira.structure.api.standin;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.raw.Forest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class StandInForest implements Forest {
  private final LongArray myRows = new LongArray();
  private int[] myDepths = new int[16];
  private final Set<Long> myRowSet = new HashSet<>();

  /** Adds the row at the end, at that depth. */
  void add(long row, int depth) {
    if (myRows.size() == myDepths.length) myDepths = Arrays.copyOf(myDepths, myDepths.length * 2);
    myDepths[myRows.size()] = depth;
    myRows.add(row);
    myRowSet.add(row);
  }

  /** Adds the rows of the other forest at the end, with their depths. */
  void addAll(Forest forest) {
    LongList rows = forest.getRows();
    for (int i = 0; i < rows.size(); i++) add(rows.get(i), forest.getDepth(i));
  }

  boolean containsRow(long row) {
    return myRowSet.contains(row);
  }

  @Override
  public LongList getRows() {
    return myRows;
  }

  @Override
  public int getDepth(int index) {
    if (index < 0 || index >= myRows.size()) throw new IndexOutOfBoundsException(index + " of " + myRows.size());
    return myDepths[index];
  }
}
