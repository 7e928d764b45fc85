/*
 * Exception for unlicensed access that reports HTTP 403 Forbidden with problem type
 * "/status/unlicensed" through its CortexException base.
 */
package com.almworks.structure.deliver.rest

import com.almworks.structure.cortex.system.CortexException
import javax.ws.rs.core.Response

class UnlicensedException(message: String, messageLocKey: String?, messageLocArgs: Array<Any?> = arrayOf(), cause: Throwable? = null) :
  CortexException(message, messageLocKey, messageLocArgs, cause) {

  override val status: Response.Status = Response.Status.FORBIDDEN

  override val problemType: String = "/status/unlicensed"
}
