// Stand-in for com.almworks.structure.commons.lucene.reader.LinkAccessor (the maker's shared library: reads
// the issue links of one link type in one direction), written from the project's calls.
package com.almworks.structure.commons.lucene.reader;

import com.almworks.structure.commons.issuelink.LinkDirection;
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
}
