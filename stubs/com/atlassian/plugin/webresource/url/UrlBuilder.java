// Stand-in for com.atlassian.plugin.webresource.url.UrlBuilder (builds a web resource's URL; transformers add
// what they read back), written from its callers.
package com.atlassian.plugin.webresource.url;

public interface UrlBuilder {
  void addToQueryString(String name, String value);
}
