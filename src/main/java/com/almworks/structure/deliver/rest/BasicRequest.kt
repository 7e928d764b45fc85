/*
 * Wraps an optional job id as a RestJobId for async REST calls.
 */
package com.almworks.structure.deliver.rest

import com.almworks.jira.structure.api.rest.RestJobId

class BasicRequest(jobId: Long?) : RestJobId() {
    init {
        this.jobId = jobId
    }
}
