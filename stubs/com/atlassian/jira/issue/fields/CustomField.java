// Stand-in for com.atlassian.jira.issue.fields.CustomField (a Jira custom field), written from the project's
// calls and the stand-ins'.
package com.atlassian.jira.issue.fields;

public interface CustomField {
  Long getIdAsLong();
}
