/*
 * An error reported as HTTP 400 with the invalid-operation problem type. Because the vararg comes
 * before cause, a cause must be passed by name.
 */
package com.almworks.structure.cortex.system

import javax.ws.rs.core.Response

open class InvalidOperationException(
    message: String,
    messageLocKey: String?,
    vararg messageLocArgs: Any?,
    cause: Throwable? = null,
) : CortexException(message, messageLocKey, messageLocArgs, cause) {

    override val status: Response.Status = Response.Status.BAD_REQUEST
    override val problemType: String = INVALID_OPERATION_PROBLEM_TYPE
}
