// Stand-in for com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory (a factory of web-
// resource transformers), written from the project's calls.
package com.atlassian.plugin.webresource.transformer;

public interface WebResourceTransformerFactory {
  TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters);

  UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters);
}
