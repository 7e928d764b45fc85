// Stand-in host: Jira's translations for one locale: the plugin's bundle (i18n.deliver), then the host's own
// texts (StandInJiraText). Every text goes through MessageFormat (write '' for an apostrophe); a missing key
// gives the key itself.
package com.atlassian.jira.standin;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInI18nHelper implements I18nHelper {
  private static final String PLUGIN_BUNDLE = "i18n.deliver";
  private static final ResourceBundle.Control NO_FALLBACK = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

  private final Locale myLocale;
  private final List<ResourceBundle> myBundles = new ArrayList<>();

  StandInI18nHelper(Locale locale) {
    myLocale = locale;
    for (String name : new String[] {PLUGIN_BUNDLE, StandInJiraText.class.getName()}) {
      try {
        myBundles.add(ResourceBundle.getBundle(name, locale, StandInI18nHelper.class.getClassLoader(), NO_FALLBACK));
      } catch (MissingResourceException e) {
        // no such bundle: its keys are missing
      }
    }
  }

  @Override
  public String getText(String key) {
    return getText(key, new Object[0]);
  }

  @Override
  public String getText(String key, Object... arguments) {
    for (ResourceBundle bundle : myBundles) {
      if (key != null && bundle.containsKey(key)) {
        return new MessageFormat(bundle.getString(key), myLocale).format(arguments == null ? new Object[0] : arguments);
      }
    }
    return key;
  }

  @Override
  public Set<String> getKeysForPrefix(String prefix) {
    Set<String> keys = new TreeSet<>();
    for (ResourceBundle bundle : myBundles) {
      for (String key : bundle.keySet()) {
        if (key.startsWith(prefix)) keys.add(key);
      }
    }
    return Collections.unmodifiableSet(keys);
  }

  /** One helper per locale; a user's locale is the host's. */
  static final class Factory implements BeanFactory {
    private final Locale myHostLocale;
    private final ConcurrentHashMap<Locale, StandInI18nHelper> myHelpers = new ConcurrentHashMap<>();

    Factory(Locale hostLocale) {
      myHostLocale = hostLocale;
    }

    @Override
    public I18nHelper getInstance(Locale locale) {
      return myHelpers.computeIfAbsent(locale == null ? myHostLocale : locale, StandInI18nHelper::new);
    }

    @Override
    public I18nHelper getInstance(ApplicationUser user) {
      // The user is ignored and the host's locale is used, unlike Jira, which picks the helper for
      // the user's own locale.
      return getInstance(myHostLocale);
    }
  }
}
