// Stand-in for com.atlassian.jira.util.I18nHelper (Jira's translations for one locale), written from the
// project's calls.
package com.atlassian.jira.util;

public interface I18nHelper {
  String getText(String key);

  String getText(String key, Object... arguments);

  interface BeanFactory {
  }
}
