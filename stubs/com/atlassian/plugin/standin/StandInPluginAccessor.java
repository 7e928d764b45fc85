// Stand-in for the plugin framework's view of installed plugins (an implementation of
// com.atlassian.plugin.PluginAccessor), written from its callers: the one installed plugin is the one this build
// makes, its key and version read from the classpath resource the build fills (plugin-build.properties, through
// CommonUtil).
package com.atlassian.plugin.standin;

import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

public class StandInPluginAccessor implements PluginAccessor {
  @Override
  public Plugin getPlugin(String key) {
    String version = CommonUtil.getPluginVersion(key);
    if (version == null) return null;
    return new Plugin() {
      @Override
      public String getVersion() {
        return version;
      }
    };
  }
}
