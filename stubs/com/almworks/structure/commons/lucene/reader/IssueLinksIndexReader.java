// Stand-in for com.almworks.structure.commons.lucene.reader.IssueLinksIndexReader (the maker's shared
// library: reads the issues linked to given issues by one link type), written from the project's calls.
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongList;
import com.almworks.integers.LongObjListMap;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.link.Direction;

public class IssueLinksIndexReader {
  private final long myLinkTypeId;
  private final Direction myDirection;
  private final LinkAccessor myLinkAccessor;

  public IssueLinksIndexReader(long linkTypeId, Direction direction, LinkAccessor linkAccessor) {
    myLinkTypeId = linkTypeId;
    myDirection = direction;
    myLinkAccessor = linkAccessor;
  }

  /**
   * Reads the links of the given issues.
   */
  public void readIssues(LongList issues, StructureLuceneHelper luceneHelper) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /**
   * Adds to the map, for each issue read, the issues linked to it.
   */
  public void mergeValuesInto(LongObjListMap<LongList> target) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
