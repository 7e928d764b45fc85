/*
 * Wraps every call to a REST resource method. It checks authentication and access first, then runs
 * the method, and turns any thrown exception into a problem Response with a matching HTTP status.
 * intercept creates one RestOperation per call. Its perform runs perform0, which returns null on
 * success or an error Response; perform then sets that Response on the HTTP context. The problem
 * overloads pick the status for each exception kind and decide which ones get logged and how
 * loudly. A debug name, built lazily, appears in debug traces and error log messages.
 */
package com.almworks.structure.deliver.rest.interceptor

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.error.StructureErrorCategory
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.job.StructureJobException
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException
import com.almworks.jira.structure.api.rest.RestJobId
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.forest.gfs.StructureLockTimeoutException
import com.almworks.structure.commons.rest.AbstractResource
import com.almworks.structure.commons.rest.AdminRequired
import com.almworks.structure.commons.rest.ErrorResponseException
import com.almworks.structure.commons.rest.InvalidDataException
import com.almworks.structure.commons.rest.RestUtil
import com.almworks.structure.commons.rest.SkipStructureAccessChecks
import com.almworks.structure.cortex.system.ASYNC_JOB_PROBLEM_TYPE
import com.almworks.structure.cortex.system.FORBIDDEN_PROBLEM_TYPE
import com.almworks.structure.cortex.system.ForbiddenException
import com.almworks.structure.cortex.system.GENERIC_PROBLEM_TYPE
import com.almworks.structure.cortex.system.INVALID_OPERATION_PROBLEM_TYPE
import com.almworks.structure.cortex.system.NOT_FOUND_PROBLEM_TYPE
import com.almworks.structure.cortex.system.SERVICE_UNAVAILABLE_PROBLEM_TYPE
import com.almworks.structure.cortex.system.UNAUTHORIZED_PROBLEM_TYPE
import com.almworks.structure.cortex.system.WRAPPED_PROBLEM_TYPE
import com.almworks.structure.cortex.system.getCortexException
import com.almworks.structure.cortex.util.ValidationException
import com.almworks.structure.deliver.rest.UnlicensedException
import com.almworks.structure.deliver.rest.dto.RestProblem
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor
import com.google.common.base.Throwables
import java.io.Reader
import java.lang.reflect.InvocationTargetException
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import org.slf4j.LoggerFactory

class CortexRestInterceptor(private val helper: StructurePluginHelper) : ResourceInterceptor {
  @Throws(IllegalAccessException::class, InvocationTargetException::class) override fun intercept(invocation: MethodInvocation) {
    RestOperation(invocation).perform()
  }

  /**
   * Holds the state for a single intercepted call, so the cached debug name belongs to that one
   * request only.
   */
  internal inner class RestOperation(private val myInvocation: MethodInvocation) {
    /**
     * Null until toString first runs, then reused for every later log line of this call.
     */
    private var name: String? = null
    /**
     * Strings, numbers and booleans are written as they are, and a Reader is shown as a
     * placeholder rather than its content. Any other object is written as abbreviated debug JSON.
     */
    private fun appendValue(r: StringBuilder, v: Any?) {
      if (v == null) {
        r.append("null")
      } else if (v is String || v is Number || v is Boolean) {
        r.append(v)
      } else if (v is Reader) {
        r.append("<Reader>")
      } else {
        r.append(RestUtil.debugAbbreviate(StructureUtil.toDebugJson(v)))
      }
    }

    override fun toString(): String {
      if (name == null) name = buildDebugName()
      return name!!
    }

    /**
     * Gives, for example, "GET /structure/5 id=5". Arguments whose value is null or an
     * HttpServletRequest are left out. A parameter without a source name prints as "?". If there
     * are fewer values than declared parameters, the missing ones count as null and are skipped.
     */
    private fun buildDebugName(): String {
      val r = StringBuilder()
      val method = myInvocation.method
      r.append(method.httpMethod).append(" /")
      val uriInfo = myInvocation.httpContext.uriInfo
      r.append(uriInfo.path)
      val parameters = myInvocation.method.parameters
      val values = myInvocation.parameters
      if (parameters != null && parameters.isNotEmpty()) {
        val size = parameters.size
        for (i in 0 until size) {
          val parameter = parameters[i]
          val name = parameter?.sourceName
          val value = if (values != null && i < values.size) values[i] else null
          if (value != null && value !is HttpServletRequest) {
            r.append(" ").append(name ?: "?").append("=")
            appendValue(r, value)
          }
        }
      }
      return r.toString()
    }

    /**
     * The title comes from the status reason phrase, and the instance is the request path.
     */
    private fun problem(status: Response.Status, problemType: String, detail: String? = null): Response {
      return problem(status.statusCode, RestProblem(problemType, status.reasonPhrase, status.statusCode, detail, getInstance(), null))
    }

    private fun problem(status: Int, problem: RestProblem): Response {
      // Every problem response is marked no-cache.
      return Response.status(status).cacheControl(AbstractResource.NO_CACHE).entity(problem).build()
    }

    private fun problem(e: Throwable?): Response {
      val root = e?.let { Throwables.getRootCause(it) }
      // The order of the branches below matters: a Cortex exception found in e wins over every
      // type test that follows.
      val cortexException = e.getCortexException()
      if (cortexException != null) {
        when(cortexException) {
          // don't log these exceptions
          is ValidationException, is ForbiddenException, is UnlicensedException -> Unit
          else -> logError(cortexException, true)
        }
        return problem(cortexException.status.statusCode,
                     RestProblem.Factory.fromException(cortexException, getInstance(), helper.i18n))
      } else if (e is ErrorResponseException && e.response.entity is RestJobId) {
        return problem(Response.Status.ACCEPTED.statusCode, RestProblem(ASYNC_JOB_PROBLEM_TYPE,
                                                                        helper.i18n.getText("sd.problem.async-job.title"),
                                                                        Response.Status.ACCEPTED.statusCode,
                                                                        helper.i18n.getText("sd.problem.async-job.message"),
                                                                        getInstance(), listOf(e.response.entity)))
      } else if (e is ErrorResponseException) {
        // Keeps the wrapped response's status and passes its entity along as the single detail.
        return problem(
            e.response.status,
            RestProblem(WRAPPED_PROBLEM_TYPE, helper.i18n.getText("sd.problem.details-included.title"),
                        e.response.status, helper.i18n.getText("sd.problem.details-included.message"),
                        getInstance(),
                        listOf(e.response.entity)))
      } else if (root is StructureStoppedException || e is StructureJobException) {
        // The root cause is tested here, so a StructureStoppedException buried under other
        // exceptions still gives 503.
        logError(e, true)
        return problem(Response.Status.SERVICE_UNAVAILABLE, SERVICE_UNAVAILABLE_PROBLEM_TYPE)
      } else if (root is InvalidDataException || e is IllegalArgumentException) {
        logError(e, true)
        // The root cause's message is preferred as the detail. The exception's own message is used
        // only when the root has none.
        return problem(Response.Status.BAD_REQUEST, INVALID_OPERATION_PROBLEM_TYPE, root?.message ?: e.message)
      } else if (e is StructureLockTimeoutException) {
        // A lock timeout gives 500 and is not logged.
        return problem(Response.Status.INTERNAL_SERVER_ERROR, GENERIC_PROBLEM_TYPE, e.message)
      } else if (e is StructureException) {
        val error = e.error
        // Not-found and permission errors are expected outcomes, so only the other categories are
        // logged.
        if (!error.isOneOf(StructureErrorCategory.NOT_FOUND, StructureErrorCategory.NO_PERMISSION)) {
          logError(e, true)
        }
        when (error.category) {
          StructureErrorCategory.NOT_FOUND -> return problem(Response.Status.NOT_FOUND, NOT_FOUND_PROBLEM_TYPE)
          StructureErrorCategory.NO_PERMISSION -> return problem(Response.Status.FORBIDDEN, FORBIDDEN_PROBLEM_TYPE)
        }
        // Any category not handled by the when falls through to 500.
        return problem(Response.Status.INTERNAL_SERVER_ERROR, GENERIC_PROBLEM_TYPE, e.message)
      } else {
        // An unrecognised failure is logged at error level and not discreetly.
        logError(e, false)
        return problem(Response.Status.INTERNAL_SERVER_ERROR, GENERIC_PROBLEM_TYPE, e?.message)
      }
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class) private fun invoke() {
      myInvocation.invoke()
    }

    fun perform() {
      // The debug flag is read once, so the opening and closing trace lines either both appear or
      // both don't.
      val debug = logger.isDebugEnabled
      if (debug) logger.debug(">>>>>> $this")
      val error = perform0()
      // The response is replaced only on failure. On success the resource method's own response
      // stays.
      if (error != null) myInvocation.httpContext.response.setResponse(error)
      if (debug) logger.debug("<<<<<< $this : ${RestUtil.toString(myInvocation.httpContext.response.response)}")
    }

    private fun perform0(): Response? {
      try {
        // Authentication is checked before access, so an anonymous caller gets 401 even on an
        // admin-only method.
        if (!helper.isAuthenticated) return problem(Response.Status.UNAUTHORIZED, UNAUTHORIZED_PROBLEM_TYPE)
        if (!isAccessGranted()) return problem(Response.Status.FORBIDDEN, FORBIDDEN_PROBLEM_TYPE)
        invoke()
        return null
      } catch (ex: IllegalAccessException) {
        return problem(Response.Status.INTERNAL_SERVER_ERROR, GENERIC_PROBLEM_TYPE)
      } catch (ex: InvocationTargetException) {
        // Reflection wraps the resource's exception, so the cause is mapped instead of the
        // wrapper.
        return problem(ex.cause)
      } catch (ex: Exception) {
        return problem(ex)
      } catch (ex: LinkageError) {
        return problem(ex)
      } catch (ex: Error) {
        logError(ex, false)
        throw ex
      }

    }

    private fun isAccessGranted(): Boolean {
      // AdminRequired takes precedence: such methods need an admin whether or not Structure is
      // available to the user.
      val admin = myInvocation.method.getAnnotation(AdminRequired::class.java)
      return if (admin != null) {
        helper.isAdmin
      } else if (helper.isStructureAvailableToCurrentUser) {
        true
      } else {
        // When Structure is unavailable to the current user, access is granted only to methods
        // marked SkipStructureAccessChecks.
        myInvocation.method.getAnnotation(SkipStructureAccessChecks::class.java) != null
      }

    }

    /**
     * True unless the loggedIn query parameter is exactly "true" and no user is signed in.
     */
    private fun isAuthorizedOrAnonymous() =
      "true" != myInvocation.httpContext.request.queryParameters.getFirst("loggedIn") ||
          StructureAuth.getUser() != null

    private fun getInstance(): String {
      // Used as the instance of every problem, so it always starts with a slash.
      return "/" + myInvocation.httpContext.uriInfo.path
    }

    private fun logError(e: Throwable?, discreet: Boolean) {
      val prefix = "[Deliver REST API] error when calling "
      if (discreet) {
        // Discreet failures go through StructureUtil.warnExceptionIfDebug instead of an
        // unconditional error log.
        StructureUtil.warnExceptionIfDebug(logger, prefix + this, e)
      } else {
        logger.error(prefix + this, e)
      }
    }
  }

  companion object {
    private val logger = LoggerFactory.getLogger(CortexRestInterceptor::class.java)
  }
}
