// Stand-in for com.almworks.jira.structure.api.util.JiraComponents (the structure API), written from its callers:
// looks up the host's components.
package com.almworks.jira.structure.api.util;

import com.atlassian.jira.config.ConstantsManager;

public final class JiraComponents {
  public static ConstantsManager getConstantsManager() {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public static <T> T getComponentOfType(Class<T> componentClass) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
