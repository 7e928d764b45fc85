// Stand-in for com.almworks.structure.commons.i18n.WidgetI18nTransformer (the maker's shared library: the
// web-resource transformer serving the front-end translations of the user's locale), written from the
// project's calls.
package com.almworks.structure.commons.i18n;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder;
import com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory;

public class WidgetI18nTransformer implements WebResourceTransformerFactory {
  private final JiraAuthenticationContext myAuthenticationContext;
  private final WidgetI18nCache myCache;
  private final WebResourceIntegration myWebResourceIntegration;

  public WidgetI18nTransformer(JiraAuthenticationContext authenticationContext, WidgetI18nCache cache,
    WebResourceIntegration webResourceIntegration)
  {
    myAuthenticationContext = authenticationContext;
    myCache = cache;
    myWebResourceIntegration = webResourceIntegration;
  }

  @Override
  public TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  @Override
  public UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
