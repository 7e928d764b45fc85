// Stand-in for com.almworks.jira.structure.api.auth.StructureAuth (the structure API), written from its callers:
// the user the current thread acts for.
package com.almworks.jira.structure.api.auth;

import com.atlassian.jira.user.ApplicationUser;

public final class StructureAuth {
  /** The current user, or null when anonymous. */
  public static ApplicationUser getUser() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
