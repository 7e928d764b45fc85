// Stand-in for com.atlassian.jira.issue.CustomFieldManager (Jira's custom field manager), written from the
// project's calls and the stand-ins'.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldManager {
  /** Whether a custom field has the id ("customfield_10100"). */
  boolean exists(String id);

  /** The custom field, or null when none has the id. */
  CustomField getCustomFieldObject(Long id);
}
