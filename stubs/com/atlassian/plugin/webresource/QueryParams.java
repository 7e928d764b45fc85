// Stand-in for com.atlassian.plugin.webresource.QueryParams (the query parameters of a web resource's URL),
// written from its callers.
package com.atlassian.plugin.webresource;

public interface QueryParams {
  /**
   * The parameter's value, or null.
   */
  String get(String name);
}
