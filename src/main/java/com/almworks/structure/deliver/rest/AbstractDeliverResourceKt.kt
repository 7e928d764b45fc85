@file:JvmName("AbstractDeliverResourceKt")

package com.almworks.structure.deliver.rest

import com.almworks.structure.commons.rest.AbstractResource
import java.net.URI
import javax.ws.rs.core.Response

const val DELIVER_EXECUTOR_ID = "generator"

const val UNLICENSED_PROBLEM_TYPE = "/status/unlicensed"

/**
 * Builds a 303 that must not be cached; an unparsable location throws URISyntaxException.
 */
fun seeOther(location: String): Response {
    return Response.status(Response.Status.SEE_OTHER)
            .cacheControl(AbstractResource.NO_CACHE)
            .location(URI(location))
            .build()
}
