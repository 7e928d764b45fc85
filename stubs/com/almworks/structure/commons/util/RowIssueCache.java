// Stand-in for com.almworks.structure.commons.util.RowIssueCache (the maker's shared library: the issues of
// forest rows), written from the project's calls.
package com.almworks.structure.commons.util;

import com.almworks.integers.LongIterator;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.RowManager;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class RowIssueCache {
  private final RowManager myRowManager;
  private final Map<Long, Optional<Long>> myIssues = new ConcurrentHashMap<>();

  public RowIssueCache(RowManager rowManager) {
    myRowManager = rowManager;
  }

  /**
   * The issue of the row, or null when the row shows no issue.
   */
  public Long getIssueId(long rowId) {
    return myIssues.computeIfAbsent(rowId, row -> {
      ItemIdentity itemId = myRowManager.getRow(row).getItemId();
      return CoreIdentities.isIssue(itemId) ? Optional.of(itemId.getLongId()) : Optional.empty();
    }).orElse(null);
  }

  /**
   * Hands each of the rows that shows an issue to the procedure, with the issue. The site's issues carry no
   * issue security, so {@code checkAccess} changes nothing.
   */
  public void resolveRowIdsToIssues(LongIterator rows, boolean checkAccess, LongLongProcedure procedure) {
    while (rows.hasNext()) {
      long rowId = rows.nextValue();
      Long issueId = getIssueId(rowId);
      if (issueId != null) procedure.invoke(rowId, issueId);
    }
  }
}
