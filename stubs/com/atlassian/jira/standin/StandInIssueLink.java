// Stand-in host: a link between two site issues (the epic link, kept with its source, the epic: its destination
// is the story), and its link type.
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;

public final class StandInIssueLink implements IssueLink {
  public static final class Type implements IssueLinkType {
    private final long myId;

    Type(long id) {
      myId = id;
    }

    @Override
    public Long getId() {
      return myId;
    }
  }

  private final long myLinkTypeId;
  private final long myDestinationId;

  StandInIssueLink(long linkTypeId, long destinationId) {
    myLinkTypeId = linkTypeId;
    myDestinationId = destinationId;
  }

  @Override
  public Long getLinkTypeId() {
    return myLinkTypeId;
  }

  @Override
  public Long getDestinationId() {
    return myDestinationId;
  }
}
