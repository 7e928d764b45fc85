// Stand-in for com.atlassian.plugin.webresource.transformer.TransformableResource (a web resource a transformer
// works on), written from its callers.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

public interface TransformableResource {
  /**
   * The resource as it is before this transformer.
   */
  DownloadableResource nextResource();
}
