// Stand-in for com.almworks.structure.commons.lucene.reader.LinkAccessor (the maker's shared library: reads
// the issue links of one link type in one direction), written from the project's calls. The direction is the
// one in which the link enters the linked issues: INWARD reads, for an issue, the issues its links of the type
// lead to (the epic link leads from the epic to its stories).
package com.almworks.structure.commons.lucene.reader;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;

public class LinkAccessor {
  private final IssueLinkManager myLinkManager;
  private final long myLinkTypeId;
  private final LinkDirection myDirection;

  public LinkAccessor(IssueLinkManager linkManager, long linkTypeId, LinkDirection direction) {
    myLinkManager = linkManager;
    myLinkTypeId = linkTypeId;
    myDirection = direction;
  }

  /**
   * The issues linked to the issue by links of the type, in the direction.
   */
  public LongList getLinkedIssues(long issueId) {
    LongArray result = new LongArray();
    if (myDirection == LinkDirection.INWARD) {
      for (IssueLink link : myLinkManager.getOutwardLinks(issueId)) {
        if (link.getLinkTypeId() != null && link.getLinkTypeId() == myLinkTypeId) result.add(link.getDestinationId());
      }
    }
    return result;
  }
}
