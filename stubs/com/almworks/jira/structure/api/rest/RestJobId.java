// Stand-in for com.almworks.jira.structure.api.rest.RestJobId (the structure API), written from its callers:
// a REST value carrying the id of a background job, null when there is none yet.
package com.almworks.jira.structure.api.rest;

public class RestJobId {
  public Long jobId;
}
