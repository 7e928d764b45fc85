// Stand-in for com.atlassian.jira.user.ApplicationUser (a Jira user), written from the project's calls.
package com.atlassian.jira.user;

public interface ApplicationUser {
  String getKey();

  String getName();

  String getDisplayName();
}
