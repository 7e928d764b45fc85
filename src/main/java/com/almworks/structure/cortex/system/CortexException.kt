package com.almworks.structure.cortex.system

import javax.ws.rs.core.Response

/**
 * Holds a plain message plus an optional localization key and its arguments. Subclasses override
 * status and problemType to shape the response.
 */
open class CortexException(override val message: String,
                           val messageLocKey: String?,
                           val messageLocArgs: Array<out Any?>,
                           cause: Throwable?) : Exception(message, cause) {

    /**
     * Without a localization key, only the plain message is available.
     */
    constructor(message: String) : this(message, null, emptyArray(), null)
    constructor(message: String, cause: Throwable?) : this(message, null, emptyArray(), cause)

    open val problemType get() = GENERIC_PROBLEM_TYPE
    open val status: Response.Status get() = Response.Status.INTERNAL_SERVER_ERROR
}
