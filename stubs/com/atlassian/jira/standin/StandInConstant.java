// Stand-in host: an issue type or a resolution of the site (id and name).
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;

public final class StandInConstant implements IssueType, Resolution {
  private final String myId;
  private final String myName;

  StandInConstant(Site.Named def, String what) {
    if (def.id == null) throw new IllegalArgumentException(what + " without an id");
    myId = def.id;
    myName = def.name != null ? def.name : def.id;
  }

  @Override
  public String getId() {
    return myId;
  }

  @Override
  public String getName() {
    return myName;
  }

  /** Whether a JQL value names this constant, by id or by name (case-insensitive). */
  boolean matches(String value) {
    return myId.equals(value) || myName.equalsIgnoreCase(value);
  }

  @Override
  public String toString() {
    return myName;
  }
}
