// Stand-in for com.almworks.structure.commons.util.CommonUtil (the maker's shared library: helpers), written
// from the project's calls.
package com.almworks.structure.commons.util;

public class CommonUtil {
  /**
   * The version of the plugin with this key.
   */
  public static String getPluginVersion(String pluginKey) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
