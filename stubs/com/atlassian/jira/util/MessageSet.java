// Stand-in for com.atlassian.jira.util.MessageSet (Jira's set of error and warning messages), written from
// the project's calls.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
  boolean hasAnyErrors();

  Set<String> getErrorMessages();
}
