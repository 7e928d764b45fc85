// Stand-in for com.atlassian.jira.security.JiraAuthenticationContext (Jira's current-user context), written
// from the project's calls.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
  ApplicationUser getLoggedInUser();
}
