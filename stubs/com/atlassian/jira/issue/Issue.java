// Stand-in for com.atlassian.jira.issue.Issue (a Jira issue), written from the project's calls and the
// stand-ins'.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.status.Status;
import java.sql.Timestamp;

public interface Issue {
  Long getId();

  String getKey();

  String getIssueTypeId();

  Status getStatus();

  /** The resolution's id, or null when unresolved. */
  String getResolutionId();

  Timestamp getCreated();

  Timestamp getUpdated();

  /** When the issue was resolved, or null when unresolved. */
  Timestamp getResolutionDate();

  /** A date field: its Timestamp; the epic link field: the epic's Issue; other fields: their text; null when unset. */
  Object getCustomFieldValue(CustomField field);
}
