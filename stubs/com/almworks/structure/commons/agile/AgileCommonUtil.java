// Stand-in for com.almworks.structure.commons.agile.AgileCommonUtil (the maker's shared library: agile
// helpers), written from the project's calls.
package com.almworks.structure.commons.agile;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.structure.commons.util.RowIssueCache;

public class AgileCommonUtil {
  /**
   * Walks the forest and tells the visitor of each epic and each story, a story with the nearest epic
   * above it; epics and stories are the rows whose issues are in the given sets.
   */
  public static void visitForest(IndexedForest forest, RowIssueCache rowIssueCache, LongSet epicIssues,
    LongSet storyIssues, AgileForestVisitor visitor)
  {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
