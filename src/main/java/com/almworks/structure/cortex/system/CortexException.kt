/*
 * Defines the base exception, which carries a plain message, an optional localization key with its
 * arguments, and the HTTP status and problem-type path a caller can report. Subclasses override
 * those two properties. The string constants name the problem-type paths. Two factory functions
 * build the missing-entity and invalid-source exceptions with their localization keys, and
 * getCortexException searches a cause chain for the first such exception.
 */
package com.almworks.structure.cortex.system

import com.almworks.structure.cortex.domain.CfdStatus
import com.almworks.structure.cortex.domain.Delivery
import javax.ws.rs.core.Response

open class CortexException(override val message: String,
                           val messageLocKey: String?,
                           val messageLocArgs: Array<out Any?>,
                           cause: Throwable?) : Exception(message, cause) {

    /**
     * These short forms leave the localization key null and its arguments empty.
     */
    constructor(message: String) : this(message, null, emptyArray(), null)
    constructor(message: String, cause: Throwable?) : this(message, null, emptyArray(), cause)

    /**
     * The defaults are 500 Internal Server Error and the generic path, and subclasses such as
     * ForbiddenException override both.
     */
    open val problemType get() = GENERIC_PROBLEM_TYPE
    open val status: Response.Status get() = Response.Status.INTERNAL_SERVER_ERROR
}

const val GENERIC_PROBLEM_TYPE = "/status/internal"
const val NOT_FOUND_PROBLEM_TYPE = "/status/not-found"
const val UNAUTHORIZED_PROBLEM_TYPE = "/status/unauthorized"
const val FORBIDDEN_PROBLEM_TYPE = "/status/forbidden"
const val VALIDATION_PROBLEM_TYPE = "/status/validation"
const val SERVICE_UNAVAILABLE_PROBLEM_TYPE = "/status/service-unavailable"
const val SIMULATION_PROBLEM_TYPE = "/status/simulation"
const val ASYNC_JOB_PROBLEM_TYPE = "/status/async"
const val WRAPPED_PROBLEM_TYPE = "/status/wrapped"
const val INVALID_OPERATION_PROBLEM_TYPE = "/status/operation-invalid"

/**
 * The message embeds the id as it is, so a null id prints as "null", while the localization
 * arguments put 0 in its place. The entity name also forms the key of its localized name.
 */
fun entityMissing(entityName: String, id: Long?, ex: Throwable? = null) = MissingException(
    "$entityName (#$id) not found",
    "sd.exception.entity-missing.message", arrayOf(LocalizedArg("sd.entity.$entityName.name"), id ?: 0),
    ex
)

fun invalidSource(delivery: Delivery, cause: Exception? = null) = SimulationException(
    CfdStatus.INVALID_SOURCE,
    "Cannot load delivery scope for (#${delivery.id}) ${delivery.name}",
    "sd.exception.invalid-source.message", arrayOf("(#${delivery.id}) \"${delivery.name}\""), cause)

/**
 * Checks the receiver first and then each cause in turn, returning the outermost match. A null
 * receiver, or a chain with no match, yields null.
 */
fun Throwable?.getCortexException(): CortexException? {
    var ex = this
    while (ex != null) {
        if (ex is CortexException) return ex
        ex = ex.cause
    }
    return null
}
