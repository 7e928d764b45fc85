// Stand-in for com.almworks.jira.structure.api.util.JiraComponents (the structure API), written from its callers:
// looks up the host's components, which the host registers by type.
package com.almworks.jira.structure.api.util;

import com.atlassian.jira.config.ConstantsManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JiraComponents {
  private static final Map<Class<?>, Object> ourComponents = new ConcurrentHashMap<>();

  /** Makes the component the one found for the type; a later call for the same type replaces it. */
  public static <T> void register(Class<T> componentClass, T component) {
    ourComponents.put(componentClass, component);
  }

  /** The registered constants manager, or null. */
  public static ConstantsManager getConstantsManager() {
    return getComponentOfType(ConstantsManager.class);
  }

  /** The component registered for the type, or null. */
  public static <T> T getComponentOfType(Class<T> componentClass) {
    // Only the map that register fills is read, so an unregistered type gives null here, where the
    // Structure API's JiraComponents asks Jira's ComponentAccessor.
    return componentClass.cast(ourComponents.get(componentClass));
  }

  /** The component registered for the type, or null. */
  public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
    return getComponentOfType(componentClass);
  }
}
