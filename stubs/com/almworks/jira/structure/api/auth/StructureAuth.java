// Stand-in for com.almworks.jira.structure.api.auth.StructureAuth (the structure API), written from its callers:
// the user the current thread acts for, as the registered authentication context knows it.
package com.almworks.jira.structure.api.auth;

import com.almworks.jira.structure.api.util.JiraComponents;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

public final class StructureAuth {
  /** The current user, or null when anonymous. */
  public static ApplicationUser getUser() {
    JiraAuthenticationContext context = JiraComponents.getComponentOfType(JiraAuthenticationContext.class);
    return context == null ? null : context.getLoggedInUser();
  }
}
