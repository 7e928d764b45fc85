// Stand-in for com.atlassian.plugin.PluginAccessor (the plugin framework's view of installed plugins),
// written from the project's calls.
package com.atlassian.plugin;

public interface PluginAccessor {
  /**
   * The installed plugin with this key, or null.
   */
  Plugin getPlugin(String key);
}
