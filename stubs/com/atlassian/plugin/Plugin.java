// Stand-in for com.atlassian.plugin.Plugin (an installed plugin), written from its callers: its version.
package com.atlassian.plugin;

public interface Plugin {
  String getVersion();
}
