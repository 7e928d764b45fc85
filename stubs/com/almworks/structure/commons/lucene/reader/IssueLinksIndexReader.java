// Stand-in for com.almworks.structure.commons.lucene.reader.IssueLinksIndexReader (the maker's shared
// library: reads the issues linked to given issues by one link type), written from the project's calls. The
// links are read through the link accessor (the issue link manager), not from an index.
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjListMap;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.link.Direction;

import java.util.LinkedHashMap;
import java.util.Map;

public class IssueLinksIndexReader {
  private final LinkAccessor myLinkAccessor;
  private final Map<Long, LongList> myValues = new LinkedHashMap<>();

  public IssueLinksIndexReader(long linkTypeId, Direction direction, LinkAccessor linkAccessor) {
    myLinkAccessor = linkAccessor;
  }

  /**
   * Reads the links of the given issues.
   */
  public void readIssues(LongList issues, StructureLuceneHelper luceneHelper) {
    for (LongIterator it = issues.iterator(); it.hasNext(); ) {
      long issueId = it.nextValue();
      myValues.put(issueId, myLinkAccessor.getLinkedIssues(issueId));
    }
  }

  /**
   * Adds to the map, for each issue read, the issues linked to it (an empty list when there are none).
   */
  public void mergeValuesInto(LongObjListMap<LongList> target) {
    for (Map.Entry<Long, LongList> entry : myValues.entrySet()) {
      LongArray merged = new LongArray();
      LongList present = target.get(entry.getKey());
      if (present != null) merged.addAll(present);
      merged.addAll(entry.getValue());
      target.put(entry.getKey(), merged);
    }
  }
}
