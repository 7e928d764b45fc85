// Stand-in for com.almworks.jira.structure.api.error.StructureException (the structure API), written from its callers:
// a structure operation failed with one of StructureErrors.
package com.almworks.jira.structure.api.error;

public class StructureException extends Exception {
  private final StructureErrors myError;

  public StructureException(StructureErrors error, String message) {
    super(message);
    myError = error;
  }

  public StructureErrors getError() {
    return myError;
  }
}
