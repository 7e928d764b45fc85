/*
 * Base class for the Deliver REST resources. It supplies the async request timeout, a helper that
 * wraps a lambda as an AsyncRequest, and a license gate that throws UnlicensedException. It also
 * holds the shared executor id, a problem-type constant and a builder for 303 redirects.
 */
package com.almworks.structure.deliver.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.darkfeature.DarkFeatures
import com.almworks.jira.structure.api.rest.RestJobId
import com.almworks.jira.structure.api.util.CallableE
import com.almworks.structure.commons.rest.AbstractResource
import com.almworks.structure.commons.rest.AsyncAwareResource
import com.almworks.structure.commons.rest.AsyncAwareResource.AsyncRequest
import com.almworks.structure.deliver.lifecycle.DeliverLicenseManager
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.ws.rs.core.Response

open class AbstractDeliverResource(
        helper: StructurePluginHelper,
        private val licenseManager: DeliverLicenseManager
) : AsyncAwareResource(helper) {

    /**
     * Read from the dark feature "structure.deliver.rest.async.timeout", with a default of 5000
     * ms.
     */
    protected override val restAsyncTimeout = DarkFeatures.getLong("structure.deliver.rest.async.timeout", TimeUnit.SECONDS.toMillis(5))

    protected fun <R : RestJobId?, S> asyncHandler(block: (R) -> S): AsyncRequest<R, S> {
        return object : AsyncRequest<R, S>(this) {
            override fun callable(request: RestJobId): CallableE {
                // The cast to R is unchecked, so the block must accept whatever request object was
                // handed to async.
                return CallableE { block(request as R) }
            }
        }
    }

    /**
     * With checkLicense false this does no check at all, which lets read endpoints serve
     * unlicensed instances.
     */
    fun checkAccessible(checkLicense: Boolean = true) {
        if (checkLicense) {
            checkLicensed()
        }
    }

    fun checkLicensed() {
        if (!licenseManager.isLicensed) {
            throw UnlicensedException("Deliver plugin is not licensed", "sd.license.invalid")
        }
    }

}

const val DELIVER_EXECUTOR_ID = "generator"

const val UNLICENSED_PROBLEM_TYPE = "/status/unlicensed"

fun seeOther(location: String): Response {
    // A 303 See Other with no-cache headers; a malformed location makes the URI constructor throw
    // URISyntaxException.
    return Response.status(Response.Status.SEE_OTHER)
            .cacheControl(AbstractResource.NO_CACHE)
            .location(URI(location))
            .build()
}
