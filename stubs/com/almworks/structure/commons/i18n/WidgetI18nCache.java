// Stand-in for com.almworks.structure.commons.i18n.WidgetI18nCache (the maker's shared library: the
// front-end translations, as JS text of the keys under some prefixes for a locale), written from the
// project's calls.
package com.almworks.structure.commons.i18n;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.servlet.DownloadableResource;
import java.util.Locale;

public class WidgetI18nCache {
  private final I18nHelper.BeanFactory myBeanFactory;

  public WidgetI18nCache(I18nHelper.BeanFactory beanFactory) {
    myBeanFactory = beanFactory;
  }

  public DownloadableResource getTranslation(String prefixes, Locale locale) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
