/*
 * Declares an open CortexException subtype that reports 403 Forbidden with the forbidden
 * problem-type path. Its localization arguments default to empty and its cause to null, so callers
 * may pass only a message and a key.
 */
package com.almworks.structure.cortex.system

import javax.ws.rs.core.Response

open class ForbiddenException(message: String,
                              messageLocKey: String?,
                              messageLocArgs: Array<out Any> = emptyArray(),
                              cause: Throwable? = null) : CortexException(message, messageLocKey, messageLocArgs, cause) {

    override val status get() = Response.Status.FORBIDDEN
    override val problemType get() = FORBIDDEN_PROBLEM_TYPE
}
