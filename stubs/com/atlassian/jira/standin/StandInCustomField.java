// Stand-in host: a custom field of the site.
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.fields.CustomField;

public final class StandInCustomField implements CustomField {
  private final long myId;
  private final String myName;

  StandInCustomField(long id, String name) {
    myId = id;
    myName = name != null ? name : "customfield_" + id;
  }

  @Override
  public Long getIdAsLong() {
    return myId;
  }

  @Override
  public String getId() {
    return "customfield_" + myId;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
