// Stand-in for com.atlassian.jira.util.I18nHelper (Jira's translations for one locale), written from the
// project's calls and the stand-ins'.
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Locale;
import java.util.Set;

public interface I18nHelper {
  String getText(String key);

  String getText(String key, Object... arguments);

  /** The keys that start with the prefix. */
  Set<String> getKeysForPrefix(String prefix);

  interface BeanFactory {
    I18nHelper getInstance(Locale locale);

    I18nHelper getInstance(ApplicationUser user);
  }
}
