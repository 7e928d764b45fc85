package com.almworks.structure.cortex.util

import com.almworks.structure.cortex.system.CortexException
import com.almworks.structure.cortex.system.VALIDATION_PROBLEM_TYPE
import javax.ws.rs.core.Response

/**
 * Use custom exception to return it's message as human readable explanation to client
 */
open class ValidationException(
    val errors: List<ValidationError>,
    message: String,
    messageLocKey: String?,
    messageLocArgs: Array<out Any> = arrayOf(),
    cause: Throwable? = null
) : CortexException(
    message,
    messageLocKey,
    messageLocArgs,
    cause
) {
    /**
     * Validation failures are reported as 400 Bad Request, because the input is at fault.
     */
    override val status = Response.Status.BAD_REQUEST

    override val problemType = VALIDATION_PROBLEM_TYPE
}
