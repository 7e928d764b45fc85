// Stand-in host: Jira's current-user context; the user is bound to the thread (the example sets it per
// request, the job manager carries it into its jobs). Every user has the host's locale.
package com.atlassian.jira.standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

public final class StandInAuthenticationContext implements JiraAuthenticationContext {
  private final ThreadLocal<ApplicationUser> myUser = new ThreadLocal<>();
  private final Locale myLocale;
  private final I18nHelper.BeanFactory myI18nFactory;

  StandInAuthenticationContext(Locale locale, I18nHelper.BeanFactory i18nFactory) {
    myLocale = locale;
    myI18nFactory = i18nFactory;
  }

  @Override
  public ApplicationUser getLoggedInUser() {
    return myUser.get();
  }

  @Override
  public void setLoggedInUser(ApplicationUser user) {
    if (user == null) myUser.remove();
    else myUser.set(user);
  }

  @Override
  public Locale getLocale() {
    // Always the host's locale, whoever is signed in, unlike Jira, which gives the current user's
    // chosen locale; getI18nHelper follows the same locale.
    return myLocale;
  }

  @Override
  public I18nHelper getI18nHelper() {
    return myI18nFactory.getInstance(myLocale);
  }
}
