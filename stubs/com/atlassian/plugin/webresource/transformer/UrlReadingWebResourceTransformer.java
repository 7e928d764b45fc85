// Stand-in for com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer (a web-resource
// transformer driven by URL parameters), written from the project's calls.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.QueryParams;

public interface UrlReadingWebResourceTransformer {
  /**
   * The resource as this transformer serves it for the URL's parameters.
   */
  DownloadableResource transform(TransformableResource resource, QueryParams params);
}
