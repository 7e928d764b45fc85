// Stand-in for com.almworks.structure.commons.util.CommonUtil (the maker's shared library: helpers), written
// from the project's calls. The version is the one the build gives: the classpath resource plugin-build.properties,
// which Maven fills with the built plugin's key (plugin.key) and version (plugin.version).
package com.almworks.structure.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class CommonUtil {
  private static final String BUILD_RESOURCE = "/plugin-build.properties";

  /**
   * The version of the plugin with this key; null when the build made no such plugin.
   */
  public static String getPluginVersion(String pluginKey) {
    Properties build = new Properties();
    try (InputStream in = CommonUtil.class.getResourceAsStream(BUILD_RESOURCE)) {
      if (in == null) return null;
      build.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return pluginKey.equals(build.getProperty("plugin.key")) ? build.getProperty("plugin.version") : null;
  }
}
