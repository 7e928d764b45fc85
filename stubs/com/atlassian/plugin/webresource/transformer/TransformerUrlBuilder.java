// Stand-in for com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder (a web-resource
// transformer's contribution to the resource URL), written from the project's calls.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.webresource.url.UrlBuilder;

public interface TransformerUrlBuilder {
  /**
   * Adds what the transformer reads back from the URL.
   */
  void addToUrl(UrlBuilder urlBuilder);
}
