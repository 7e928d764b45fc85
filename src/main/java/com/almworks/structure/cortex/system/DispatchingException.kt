/*
 * Declares an open CortexException subtype that keeps the base's internal-error status and generic
 * problem type, with empty localization arguments and a null cause by default.
 */
package com.almworks.structure.cortex.system

open class DispatchingException(message: String,
                                messageLocKey: String?,
                                messageLocArgs: Array<out Any> = emptyArray(),
                                cause: Throwable? = null) : CortexException(message, messageLocKey, messageLocArgs, cause)
