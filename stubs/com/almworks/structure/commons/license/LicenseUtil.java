// Stand-in for com.almworks.structure.commons.license.LicenseUtil (the maker's shared library: licence
// helpers), written from the project's calls. "Soon" is within EXPIRY_WARNING_DAYS days (an end already passed
// counts too); a licence without an end date never expires soon.
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import java.util.concurrent.TimeUnit;

public class LicenseUtil {
  /**
   * How many days ahead an end counts as soon.
   */
  private static final long EXPIRY_WARNING_DAYS = 30;

  /**
   * Whether the licence expires soon after the given time (epoch milliseconds).
   */
  public static boolean isExpiringSoon(LicenseData license, long now) {
    return endsSoon(license.getExpiryDate(), now);
  }

  /**
   * Whether the licence's maintenance period ends soon after the given time (epoch milliseconds).
   */
  public static boolean isMaintenanceExpiringSoon(LicenseData license, long now) {
    return endsSoon(license.getMaintenanceExpiryDate(), now);
  }

  private static boolean endsSoon(Long end, long now) {
    return end != null && end - now < TimeUnit.DAYS.toMillis(EXPIRY_WARNING_DAYS);
  }
}
