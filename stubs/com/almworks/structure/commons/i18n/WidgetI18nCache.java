// Stand-in for com.almworks.structure.commons.i18n.WidgetI18nCache (the maker's shared library: the
// front-end translations, as JS text of the keys under some prefixes for a locale), written from the
// project's calls. The text, kept per prefixes and locale, adds the keys' texts (from the locale's i18n helper:
// its keys for each prefix, getText of each) to the window.WidgetI18n object.
package com.almworks.structure.commons.i18n;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.servlet.DownloadableResource;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import org.codehaus.jackson.map.ObjectMapper;

public class WidgetI18nCache {
  private final I18nHelper.BeanFactory myBeanFactory;
  private final Map<String, byte[]> myTranslations = new ConcurrentHashMap<>();

  public WidgetI18nCache(I18nHelper.BeanFactory beanFactory) {
    myBeanFactory = beanFactory;
  }

  /**
   * @param prefixes the key prefixes, comma-separated
   */
  public DownloadableResource getTranslation(String prefixes, Locale locale) {
    byte[] script = myTranslations.computeIfAbsent(prefixes + "\n" + locale.toLanguageTag(), k -> script(prefixes, locale));
    return new DownloadableResource() {
      @Override
      public String getContentType() {
        return "application/javascript; charset=UTF-8";
      }

      @Override
      public void streamResource(OutputStream out) throws IOException {
        out.write(script);
      }
    };
  }

  private byte[] script(String prefixes, Locale locale) {
    I18nHelper i18n = myBeanFactory.getInstance(locale);
    Map<String, String> texts = new TreeMap<>();
    for (String prefix : prefixes.split(",")) {
      if (prefix.trim().isEmpty()) continue;
      for (String key : i18n.getKeysForPrefix(prefix.trim())) {
        texts.put(key, i18n.getText(key));
      }
    }
    try {
      String json = new ObjectMapper().writeValueAsString(texts);
      return ("window.WidgetI18n = Object.assign(window.WidgetI18n || {}, " + json + ");\n").getBytes(StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
