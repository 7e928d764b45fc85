// Stand-in for com.atlassian.jira.user.util.UserManager (Jira's user manager), written from the project's
// calls.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
  ApplicationUser getUserByKey(String key);
}
