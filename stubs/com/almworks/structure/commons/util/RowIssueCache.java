// Stand-in for com.almworks.structure.commons.util.RowIssueCache (the maker's shared library: the issues of
// forest rows), written from the project's calls.
package com.almworks.structure.commons.util;

import com.almworks.integers.LongIterator;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.jira.structure.api.row.RowManager;

public class RowIssueCache {
  private final RowManager myRowManager;

  public RowIssueCache(RowManager rowManager) {
    myRowManager = rowManager;
  }

  /**
   * The issue of the row, or null when the row shows no issue.
   */
  public Long getIssueId(long rowId) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /**
   * Hands each of the rows that shows an issue to the procedure, with the issue.
   */
  public void resolveRowIdsToIssues(LongIterator rows, boolean checkAccess, LongLongProcedure procedure) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
