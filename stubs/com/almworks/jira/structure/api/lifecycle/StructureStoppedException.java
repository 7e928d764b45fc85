// Stand-in for com.almworks.jira.structure.api.lifecycle.StructureStoppedException (the structure API), written from
// its callers: the structure core is stopped, so the call cannot be served.
package com.almworks.jira.structure.api.lifecycle;

public class StructureStoppedException extends RuntimeException {
  public StructureStoppedException(String message) {
    super(message);
  }
}
