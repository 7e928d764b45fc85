// Stand-in for com.almworks.jira.structure.api.extension.license.LicenseData (the structure API), written from its
// callers: the details of an app's licence, as the licence managers give it and the pages and support info show it.
package com.almworks.jira.structure.api.extension.license;

public class LicenseData {
  private final boolean myValid;
  private final String mySource;
  private final String myLicensee;
  private final boolean myEvaluation;
  private final Long myExpiryDate;
  private final Long myMaintenanceExpiryDate;
  private final Integer myMaximumUsers;

  public LicenseData(boolean valid, String source, String licensee, boolean evaluation, Long expiryDate,
    Long maintenanceExpiryDate, Integer maximumUsers)
  {
    myValid = valid;
    mySource = source;
    myLicensee = licensee;
    myEvaluation = evaluation;
    myExpiryDate = expiryDate;
    myMaintenanceExpiryDate = maintenanceExpiryDate;
    myMaximumUsers = maximumUsers;
  }

  public boolean isValid() {
    return myValid;
  }

  /** Where the licence comes from: "marketplace", "vendor" or "none". */
  public String getSource() {
    return mySource;
  }

  public String getLicensee() {
    return myLicensee;
  }

  public boolean isEvaluation() {
    return myEvaluation;
  }

  /** When the licence expires (epoch milliseconds), or null when it does not. */
  public Long getExpiryDate() {
    return myExpiryDate;
  }

  /** When the maintenance period ends (epoch milliseconds), or null when it does not. */
  public Long getMaintenanceExpiryDate() {
    return myMaintenanceExpiryDate;
  }

  /** The most users the licence allows, or null for no limit. */
  public Integer getMaximumUsers() {
    return myMaximumUsers;
  }

  @Override
  public String toString() {
    return "valid=" + myValid + ", source=" + mySource + ", licensee=" + myLicensee + ", evaluation=" + myEvaluation
      + ", expiryDate=" + myExpiryDate + ", maintenanceExpiryDate=" + myMaintenanceExpiryDate
      + ", maximumUsers=" + myMaximumUsers;
  }
}
