// Stand-in host: a custom field of the site.
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.fields.CustomField;

public final class StandInCustomField implements CustomField {
  private final long myId;

  StandInCustomField(long id) {
    myId = id;
  }

  @Override
  public Long getIdAsLong() {
    return myId;
  }

  /** The field id, "customfield_" and the number. */
  String getId() {
    return "customfield_" + myId;
  }
}
