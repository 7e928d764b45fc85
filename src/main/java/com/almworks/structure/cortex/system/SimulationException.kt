/*
 * Exception carrying a CfdStatus error, reported as HTTP 406 Not Acceptable with
 * SIMULATION_PROBLEM_TYPE; the message, localization key, arguments and cause go to
 * CortexException.
 */
package com.almworks.structure.cortex.system

import com.almworks.structure.cortex.domain.CfdStatus

import javax.ws.rs.core.Response

open class SimulationException(val error: CfdStatus, message: String, messageLocKey: String?, messageLocArgs: Array<out Any?> = arrayOf(),
                          cause: Throwable? = null) :
    CortexException(message, messageLocKey, messageLocArgs, cause) {
    override val status: Response.Status = Response.Status.NOT_ACCEPTABLE
    override val problemType = SIMULATION_PROBLEM_TYPE
}
