// Stand-in host for the structure API: the rows of all forests, each showing one issue of the stand-in Jira.
// A structure's forest gets a row for each of its places; a query's forest shows each issue in the one row kept
// for that issue.
package com.almworks.jira.structure.api.standin;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.standin.StandInJira;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class StandInRowManager implements RowManager {
  private final StandInJira myJira;
  private final AtomicLong myLastRowId = new AtomicLong();
  private final Map<Long, Row> myRows = new ConcurrentHashMap<>();
  private final Map<Long, Long> myIssueRows = new ConcurrentHashMap<>();

  StandInRowManager(StandInJira jira) {
    myJira = jira;
  }

  /** A new row showing the issue. */
  long createRow(long issueId) {
    long rowId = myLastRowId.incrementAndGet();
    myRows.put(rowId, new Row(rowId, CoreIdentities.issue(issueId)));
    return rowId;
  }

  /** The row kept for showing the issue in the forests of queries. */
  long getIssueRow(long issueId) {
    return myIssueRows.computeIfAbsent(issueId, this::createRow);
  }

  @Override
  public StructureRow getRow(long rowId) {
    Row row = myRows.get(rowId);
    // An unknown row id throws IllegalArgumentException here, unlike the Structure API's
    // RowManager, which throws MissingRowException.
    if (row == null) throw new IllegalArgumentException("no row #" + rowId);
    return row;
  }

  private final class Row implements StructureRow {
    private final long myRowId;
    private final ItemIdentity myItemId;

    Row(long rowId, ItemIdentity itemId) {
      myRowId = rowId;
      myItemId = itemId;
    }

    @Override
    public long getRowId() {
      return myRowId;
    }

    @Override
    public ItemIdentity getItemId() {
      return myItemId;
    }

    @Override
    public <I> I getItem(Class<I> itemClass) {
      if (!CoreIdentities.isIssue(myItemId) || !itemClass.isAssignableFrom(Issue.class)) return null;
      return itemClass.cast(myJira.getIssue(myItemId.getLongId()));
    }
  }
}
