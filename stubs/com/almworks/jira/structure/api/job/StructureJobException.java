// Stand-in for com.almworks.jira.structure.api.job.StructureJobException (the structure API), written from its
// callers: a job could not be run or found.
package com.almworks.jira.structure.api.job;

public class StructureJobException extends Exception {
  public StructureJobException(String message) {
    super(message);
  }
}
