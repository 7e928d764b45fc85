// Stand-in for com.almworks.jira.structure.api.job.StructureJobManager (the structure API), written from its callers:
// runs jobs in the background (AsyncAwareResource.async starts a job, waits for it a while, and picks its result up,
// then or on a later call with the job's id).
package com.almworks.jira.structure.api.job;

import com.almworks.jira.structure.api.util.CallableE;

public interface StructureJobManager {
  /**
   * Starts the job on the named executor, under the current user; gives the job's id.
   */
  long enqueue(String executorId, CallableE job);

  /**
   * Waits up to the timeout for the job to end; true when it has ended. Throws when there is no such job.
   */
  boolean await(long jobId, long timeoutMillis) throws StructureJobException;

  /**
   * The result of the ended job, which is then forgotten; what the job threw is thrown here. Throws
   * StructureJobException when there is no such job or it has not ended.
   */
  Object takeResult(long jobId) throws Exception;
}
