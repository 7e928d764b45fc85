// Stand-in for com.almworks.jira.structure.api.job.StructureJobManager (the structure API), written from its callers:
// runs jobs in the background.
package com.almworks.jira.structure.api.job;

public interface StructureJobManager {
}
