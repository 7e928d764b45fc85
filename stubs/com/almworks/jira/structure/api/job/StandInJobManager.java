// Stand-in for the structure API's job manager (an implementation of
// com.almworks.jira.structure.api.job.StructureJobManager), written from its callers: each executor id has its
// own pool of daemon threads (as many as there are processors); a job runs there under the user who started it (set on the registered
// authentication context for the job's thread) and its result is kept under its id until it is taken.
package com.almworks.jira.structure.api.job;

import com.almworks.jira.structure.api.util.CallableE;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StandInJobManager implements StructureJobManager {
  private final JiraAuthenticationContext myAuthenticationContext;
  private final Map<String, ExecutorService> myExecutors = new ConcurrentHashMap<>();
  private final Map<Long, Future<Object>> myJobs = new ConcurrentHashMap<>();
  private final AtomicLong myLastId = new AtomicLong();

  public StandInJobManager(JiraAuthenticationContext authenticationContext) {
    myAuthenticationContext = authenticationContext;
  }

  @Override
  public long enqueue(String executorId, CallableE job) {
    ApplicationUser user = myAuthenticationContext.getLoggedInUser();
    long id = myLastId.incrementAndGet();
    myJobs.put(id, executor(executorId).submit(() -> {
      ApplicationUser previous = myAuthenticationContext.getLoggedInUser();
      myAuthenticationContext.setLoggedInUser(user);
      try {
        return job.call();
      } finally {
        myAuthenticationContext.setLoggedInUser(previous);
      }
    }));
    return id;
  }

  @Override
  public boolean await(long jobId, long timeoutMillis) throws StructureJobException {
    try {
      job(jobId).get(Math.max(timeoutMillis, 0), TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    } catch (ExecutionException e) {
      // ended with an error, which takeResult gives
    }
    return true;
  }

  @Override
  public Object takeResult(long jobId) throws Exception {
    Future<Object> job = job(jobId);
    if (!job.isDone()) throw new StructureJobException("Job " + jobId + " has not ended");
    myJobs.remove(jobId, job);
    try {
      return job.get();
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof Exception) throw (Exception) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw e;
    }
  }

  private Future<Object> job(long jobId) throws StructureJobException {
    Future<Object> job = myJobs.get(jobId);
    if (job == null) throw new StructureJobException("No job " + jobId);
    return job;
  }

  private ExecutorService executor(String executorId) {
    return myExecutors.computeIfAbsent(executorId, id -> {
      AtomicInteger count = new AtomicInteger();
      return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), runnable -> {
        Thread thread = new Thread(runnable, "job-" + id + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      });
    });
  }
}
