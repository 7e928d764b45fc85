// Stand-in for com.almworks.structure.commons.i18n.WidgetI18nTransformer (the maker's shared library: the
// web-resource transformer serving the front-end translations of the user's locale), written from the
// project's calls. The URL carries the current user's locale (parameter "locale", a language tag); the
// transformed resource's text names the key prefixes (comma-separated); the cache gives their translations
// for the URL's locale, or the current user's when the URL has none.
package com.almworks.structure.commons.i18n;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder;
import com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class WidgetI18nTransformer implements WebResourceTransformerFactory {
  private static final String LOCALE = "locale";

  private final JiraAuthenticationContext myAuthenticationContext;
  private final WidgetI18nCache myCache;

  public WidgetI18nTransformer(JiraAuthenticationContext authenticationContext, WidgetI18nCache cache,
    WebResourceIntegration webResourceIntegration)
  {
    myAuthenticationContext = authenticationContext;
    myCache = cache;
  }

  @Override
  public TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters) {
    return urlBuilder -> urlBuilder.addToQueryString(LOCALE, myAuthenticationContext.getLocale().toLanguageTag());
  }

  @Override
  public UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters) {
    return (resource, params) -> {
      String tag = params.get(LOCALE);
      Locale locale = tag == null ? myAuthenticationContext.getLocale() : Locale.forLanguageTag(tag);
      return myCache.getTranslation(text(resource.nextResource()).trim(), locale);
    };
  }

  private static String text(DownloadableResource resource) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      resource.streamResource(out);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
