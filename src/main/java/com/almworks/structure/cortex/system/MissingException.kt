/*
 * Exception for absent resources, reported as HTTP 404 Not Found with NOT_FOUND_PROBLEM_TYPE; the
 * remaining arguments pass to CortexException.
 */
package com.almworks.structure.cortex.system

import javax.ws.rs.core.Response

open class MissingException(message: String, messageLocKey: String?, messageLocArgs: Array<out Any?> = arrayOf(),
                       cause: Throwable? = null) :
    CortexException(message, messageLocKey, messageLocArgs, cause) {
    override val status: Response.Status = Response.Status.NOT_FOUND
    override val problemType: String = NOT_FOUND_PROBLEM_TYPE
}
