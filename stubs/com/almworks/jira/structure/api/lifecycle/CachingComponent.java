// Stand-in for com.almworks.jira.structure.api.lifecycle.CachingComponent (the structure API), written from its
// callers: a component whose caches can be cleared, all of them or one user's.
package com.almworks.jira.structure.api.lifecycle;

import com.atlassian.jira.user.ApplicationUser;

public interface CachingComponent {
  void clearCaches();

  void clearUserCaches(ApplicationUser user);
}
