// Stand-in host: a link between two site issues (the epic link: source the epic, destination the story),
// and its link type.
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;

public final class StandInIssueLink implements IssueLink {
  public static final class Type implements IssueLinkType {
    private final long myId;
    private final String myName;

    Type(long id, String name) {
      myId = id;
      myName = name;
    }

    @Override
    public Long getId() {
      return myId;
    }

    @Override
    public String getName() {
      return myName;
    }
  }

  private final long myLinkTypeId;
  private final long mySourceId;
  private final long myDestinationId;

  StandInIssueLink(long linkTypeId, long sourceId, long destinationId) {
    myLinkTypeId = linkTypeId;
    mySourceId = sourceId;
    myDestinationId = destinationId;
  }

  @Override
  public Long getLinkTypeId() {
    return myLinkTypeId;
  }

  @Override
  public Long getSourceId() {
    return mySourceId;
  }

  @Override
  public Long getDestinationId() {
    return myDestinationId;
  }
}
