// Stand-in for com.almworks.structure.commons.rest.AsyncAwareResource (the maker's shared library: base of
// REST resources whose calls may run as jobs), written from the project's calls. A call without a job id starts
// the handler's job; a call with one picks that job up. The result comes back when the job ends within
// restAsyncTimeout (what the job threw is thrown); otherwise the call answers 202 with the job id, through an
// ErrorResponseException whose response entity is the RestJobId.
package com.almworks.structure.commons.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.job.StructureJobManager
import com.almworks.jira.structure.api.rest.RestJobId
import com.almworks.jira.structure.api.util.CallableE
import javax.ws.rs.core.Response

abstract class AsyncAwareResource(helper: StructurePluginHelper) : AbstractResource(helper) {
    /**
     * How long, in milliseconds, a call waits for its job before answering 202.
     */
    protected abstract val restAsyncTimeout: Long

    /**
     * Runs the handler's job on the executor, or picks up the job whose id the request carries, and
     * returns its result when it ends within restAsyncTimeout; otherwise throws ErrorResponseException
     * carrying the job id.
     */
    protected fun <R : RestJobId?, S> async(request: R, jobManager: StructureJobManager, executorId: String,
                                            handler: AsyncRequest<R, S>): S {
        val jobId = request?.jobId ?: jobManager.enqueue(executorId, handler.callable(request ?: RestJobId()))
        if (!jobManager.await(jobId, restAsyncTimeout)) {
            val pending = RestJobId()
            pending.jobId = jobId
            throw ErrorResponseException(Response.status(Response.Status.ACCEPTED).entity(pending).build())
        }
        @Suppress("UNCHECKED_CAST")
        return jobManager.takeResult(jobId) as S
    }

    abstract class AsyncRequest<R : RestJobId?, S>(resource: AsyncAwareResource) {
        abstract fun callable(request: RestJobId): CallableE
    }
}
