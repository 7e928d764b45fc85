// Stand-in for com.almworks.structure.commons.rest.AsyncAwareResource (the maker's shared library: base of
// REST resources whose calls may run as jobs), written from the project's calls.
package com.almworks.structure.commons.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.job.StructureJobManager
import com.almworks.jira.structure.api.rest.RestJobId
import com.almworks.jira.structure.api.util.CallableE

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
        throw UnsupportedOperationException("stand-in: not yet")
    }

    abstract class AsyncRequest<R : RestJobId?, S>(val resource: AsyncAwareResource) {
        abstract fun callable(request: RestJobId): CallableE
    }
}
