// Stand-in for com.atlassian.upm.api.license.entity.PluginLicense (the plugin manager's (UPM) marketplace licence
// of an app), written from its callers: who holds it, whether it is an evaluation, when it and its maintenance
// end, how many users it allows. It is valid until it expires.
package com.atlassian.upm.api.license.entity;

public class PluginLicense {
  private final String myLicensee;
  private final boolean myEvaluation;
  private final Long myExpiryDate;
  private final Long myMaintenanceExpiryDate;
  private final Integer myMaximumNumberOfUsers;

  /**
   * Dates in epoch milliseconds, null when there is none; null users for no limit.
   */
  public PluginLicense(String licensee, boolean evaluation, Long expiryDate, Long maintenanceExpiryDate,
    Integer maximumNumberOfUsers)
  {
    myLicensee = licensee;
    myEvaluation = evaluation;
    myExpiryDate = expiryDate;
    myMaintenanceExpiryDate = maintenanceExpiryDate;
    myMaximumNumberOfUsers = maximumNumberOfUsers;
  }

  /**
   * Only expiry counts here; UPM's licence is also invalid when it has another error, such as a
   * user-count or version mismatch.
   */
  public boolean isValid() {
    return myExpiryDate == null || myExpiryDate > System.currentTimeMillis();
  }

  public String getLicensee() {
    return myLicensee;
  }

  public boolean isEvaluation() {
    return myEvaluation;
  }

  public Long getExpiryDate() {
    return myExpiryDate;
  }

  public Long getMaintenanceExpiryDate() {
    return myMaintenanceExpiryDate;
  }

  public Integer getMaximumNumberOfUsers() {
    return myMaximumNumberOfUsers;
  }
}
