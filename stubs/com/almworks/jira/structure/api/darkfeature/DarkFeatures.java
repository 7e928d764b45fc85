// Stand-in for com.almworks.jira.structure.api.darkfeature.DarkFeatures (the structure API), written from its callers:
// settings read from system properties, with a default when unset or unreadable.
package com.almworks.jira.structure.api.darkfeature;

public final class DarkFeatures {
  public static int getInteger(String name, int defaultValue) {
    return Integer.getInteger(name, defaultValue);
  }

  public static long getLong(String name, long defaultValue) {
    return Long.getLong(name, defaultValue);
  }

  public static boolean getBoolean(String name, boolean defaultValue) {
    String value = System.getProperty(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
