// Stand-in for com.almworks.structure.commons.license.LicenseUtil (the maker's shared library: licence
// helpers), written from the project's calls.
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;

public class LicenseUtil {
  /**
   * Whether the licence expires soon after the given time (epoch milliseconds).
   */
  public static boolean isExpiringSoon(LicenseData license, long now) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /**
   * Whether the licence's maintenance period ends soon after the given time (epoch milliseconds).
   */
  public static boolean isMaintenanceExpiringSoon(LicenseData license, long now) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }
}
