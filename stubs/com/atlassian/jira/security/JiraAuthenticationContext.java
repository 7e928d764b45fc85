// Stand-in for com.atlassian.jira.security.JiraAuthenticationContext (Jira's current-user context), written
// from the project's calls and the stand-ins' (the i18n transformer asks for the user's locale, the job manager sets
// the caller's user in its jobs).
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import java.util.Locale;

public interface JiraAuthenticationContext {
  ApplicationUser getLoggedInUser();

  /** Sets the current thread's user; null makes it anonymous. */
  void setLoggedInUser(ApplicationUser user);

  Locale getLocale();

  I18nHelper getI18nHelper();
}
