// Stand-in for com.almworks.structure.commons.agile.AgileCommonUtil (the maker's shared library: agile
// helpers), written from the project's calls.
package com.almworks.structure.commons.agile;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.structure.commons.util.RowIssueCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public class AgileCommonUtil {
  /**
   * Walks the forest and tells the visitor of each epic and each story, a story with the nearest epic
   * above it; epics and stories are the rows whose issues are in the given sets (a row whose issue is in
   * both counts as an epic).
   */
  public static void visitForest(IndexedForest forest, RowIssueCache rowIssueCache, LongSet epicIssues,
    LongSet storyIssues, AgileForestVisitor visitor)
  {
    // the epic rows above the row visited, nearest first, with their depths
    Deque<long[]> epicsAbove = new ArrayDeque<>();
    for (int index = 0; index < forest.size(); index++) {
      long row = forest.getRow(index);
      int depth = forest.getDepth(index);
      while (!epicsAbove.isEmpty() && epicsAbove.peek()[1] >= depth) epicsAbove.pop();
      Long issueId = rowIssueCache.getIssueId(row);
      if (issueId == null) continue;
      if (epicIssues.contains(issueId)) {
        visitor.onEpic(issueId, new Context(row, issueId, epicsAbove));
        epicsAbove.push(new long[] {row, depth});
      } else if (storyIssues.contains(issueId)) {
        visitor.onStory(index, new Context(row, issueId, epicsAbove));
      }
    }
  }

  private static final class Context implements AgileVisitorContext {
    private final long myRow;
    private final long myIssueId;
    private final List<Long> myEpicPath;

    Context(long row, long issueId, Deque<long[]> epicsAbove) {
      myRow = row;
      myIssueId = issueId;
      List<Long> path = new ArrayList<>();
      for (Iterator<long[]> it = epicsAbove.descendingIterator(); it.hasNext(); ) path.add(it.next()[0]);
      myEpicPath = Collections.unmodifiableList(path);
    }

    @Override
    public long getRow() {
      return myRow;
    }

    @Override
    public long getIssueId() {
      return myIssueId;
    }

    @Override
    public long getDetaRow() {
      return myEpicPath.isEmpty() ? 0 : myEpicPath.get(myEpicPath.size() - 1);
    }

    @Override
    public List<Long> getEpicPath() {
      return myEpicPath;
    }
  }
}
