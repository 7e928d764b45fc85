// Stand-in for com.atlassian.plugin.servlet.DownloadableResource (a resource the plugin framework serves),
// written from the project's calls.
package com.atlassian.plugin.servlet;

import java.io.IOException;
import java.io.OutputStream;

public interface DownloadableResource {
  String getContentType();

  /**
   * Writes the resource's content.
   */
  void streamResource(OutputStream out) throws IOException;
}
