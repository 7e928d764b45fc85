// Stand-in for com.atlassian.jira.user.util.UserManager (Jira's user manager), written from the project's
// calls and the example's sign-in (a user name picks a site user).
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
  ApplicationUser getUserByKey(String key);

  ApplicationUser getUserByName(String userName);
}
