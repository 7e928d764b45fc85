// Stand-in for com.almworks.structure.commons.lifecycle.PluginLifecycleController (the maker's shared
// library: starts and stops a plugin's lifecycle-aware components), written from the project's calls.
package com.almworks.structure.commons.lifecycle;

import com.atlassian.plugin.PluginAccessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PluginLifecycleController {
  private final List<LifecycleAwareComponent> myStarted = new ArrayList<>();

  /**
   * The plugin's accessor and key are not needed here: start is given the components to run.
   */
  public PluginLifecycleController(PluginAccessor pluginAccessor, String pluginKey) {
  }

  /**
   * Starts the components in the order given.
   */
  public synchronized void start(Collection<? extends LifecycleAwareComponent> components) {
    for (LifecycleAwareComponent component : components) {
      component.start();
      myStarted.add(component);
    }
  }

  /**
   * Stops the started components in reverse order.
   */
  public synchronized void stop() {
    for (int i = myStarted.size() - 1; i >= 0; i--) {
      myStarted.get(i).stop();
    }
    myStarted.clear();
  }
}
