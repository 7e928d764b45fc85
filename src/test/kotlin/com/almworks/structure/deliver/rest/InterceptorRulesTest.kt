/*
 * Runs the host's CortexRestInterceptor on Probe's methods, with a signed-in user and Jersey
 * contexts made of dynamic proxies. The response context records whatever the interceptor sets,
 * and the invoke callback records whether the call went through. The tests check the admin and
 * access markers, then map thrown errors to the status, type, title, detail, data and instance of
 * the RestProblem sent back.
 */
package com.almworks.structure.deliver.rest

import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.job.StructureJobException
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException
import com.almworks.jira.structure.api.permissions.PermissionSubject
import com.almworks.jira.structure.api.rest.RestJobId
import com.almworks.structure.commons.forest.gfs.StructureLockTimeoutException
import com.almworks.structure.commons.rest.AdminRequired
import com.almworks.structure.commons.rest.ErrorResponseException
import com.almworks.structure.commons.rest.InvalidDataException
import com.almworks.structure.commons.rest.SkipStructureAccessChecks
import com.almworks.structure.cortex.domain.CfdDeliveryParams
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.domain.StructureIssueSourceConfig
import com.almworks.structure.cortex.system.CortexException
import com.almworks.structure.cortex.system.entityMissing
import com.almworks.structure.cortex.system.invalidSource
import com.almworks.structure.deliver.example.DeliverHost
import com.almworks.structure.deliver.rest.dto.RestProblem
import com.almworks.structure.deliver.rest.dto.RestValidationError
import com.almworks.structure.deliver.service.TeamProps
import com.almworks.structure.deliver.service.rulesSite
import com.almworks.structure.deliver.service.signIn
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation
import com.sun.jersey.api.core.ExtendedUriInfo
import com.sun.jersey.api.core.HttpContext
import com.sun.jersey.api.core.HttpResponseContext
import com.sun.jersey.api.model.AbstractResource
import com.sun.jersey.api.model.AbstractResourceMethod
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.time.Instant
import javax.ws.rs.core.Response

/** Resource methods for the interceptor to guard. */
class Probe {
  /**
   * The three methods differ only in their markers, and the interceptor tells them apart by these
   * annotations.
   */
  fun plain() {}

  @AdminRequired
  fun admin() {}

  @SkipStructureAccessChecks
  fun open() {}
}

/** What CortexRestInterceptor lets through, and the problem each failure of the call answers with. */
class InterceptorRulesTest {
  /**
   * One host built from the rules site, shared by every call in a test; it is not started here.
   */
  private val host = DeliverHost(rulesSite(), 0)
  /**
   * Set only when the interceptor passes the call on to invoke, so it shows whether a refusal came
   * first.
   */
  private var invoked = false

  /**
   * Every call on the proxy goes to answer with the method's name and arguments; a method that
   * answer does not handle gets null.
   */
  private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args -> answer(m.name, args) } as T

  /** Calls [method] of Probe at /cfd/5 through the interceptor, as the REST plugin does; the call throws [error]. */
  private fun call(error: Throwable? = null, user: String = "alice", method: String = "plain"): Response? {
    host.signIn(user)
    invoked = false
    var response: Response? = null
    // Keeps the Response given to setResponse and hands it back on getResponse, so the
    // interceptor's answer can be read after intercept returns.
    val responseContext = proxy<HttpResponseContext> { name, args ->
      if (name == "setResponse") response = args!![0] as Response
      response.takeIf { name == "getResponse" }
    }
    // The path is given without a leading slash; every problem's instance comes back as "/cfd/5".
    val uriInfo = proxy<ExtendedUriInfo> { name, _ -> "cfd/5".takeIf { name == "getPath" } }
    val context = proxy<HttpContext> { name, _ -> if (name == "getUriInfo") uriInfo else responseContext.takeIf { name == "getResponse" } }
    val javaMethod = Probe::class.java.getMethod(method)
    // The markers reach the interceptor through the annotations given here, which are taken from
    // the chosen Probe method.
    val resourceMethod =
      AbstractResourceMethod(AbstractResource(Probe::class.java), javaMethod, Void.TYPE, Void.TYPE, "GET", javaMethod.annotations)
    host.cortexInterceptor.intercept(object : MethodInvocation {
      override fun getMethod() = resourceMethod
      override fun getHttpContext() = context
      override fun getParameters() = arrayOf<Any?>(5L)
      override fun invoke() {
        invoked = true
        // Wrapped as a reflective call would throw it. The expected status of each case depends on
        // the inner error, so the interceptor looks beneath this wrapper.
        error?.let { throw InvocationTargetException(it) }
      }
    })
    return response
  }

  /**
   * Fails unless a response was set, and checks that the status inside the problem body equals the
   * HTTP status.
   */
  private fun problem(error: Throwable): RestProblem = call(error)!!.let { response ->
    (response.entity as RestProblem).also { assertEquals(response.status, it.status) }
  }

  @Test
  fun `admin-only methods refuse other users, and marked methods skip the structure access check`() {
    // bob is refused the admin-only method with a forbidden problem before the method runs.
    assertEquals("/status/forbidden", (call(user = "bob", method = "admin")!!.entity as RestProblem).type)
    assertFalse(invoked)
    assertNull(call(user = "alice", method = "admin"))
    // carol passes on the method marked to skip the structure access check, and no response is
    // written.
    assertNull(call(user = "carol", method = "open"))
    assertTrue(invoked)
  }

  @Test
  fun `each failure answers with its status and problem type`() {
    // The 202 case carries this job id as its entity; the problem gives it back as its data.
    val jobId = RestJobId().also { it.jobId = 12 }
    // Errors are recognised through their cause chain. A RuntimeException wrapping a missing
    // entity gives 404, one wrapping StructureStoppedException gives 503 and one wrapping
    // InvalidDataException gives 400. An ErrorResponseException answers async only for 202 and
    // otherwise keeps its own status as wrapped. A bare IllegalArgumentException gives 400, and
    // anything unlisted gives 500.
    val cases = listOf(
      RuntimeException(entityMissing("TeamAO", 3)) to (404 to "/status/not-found"),
      ErrorResponseException(Response.status(202).entity(jobId).build()) to (202 to "/status/async"),
      ErrorResponseException(Response.status(409).entity("busy").build()) to (409 to "/status/wrapped"),
      RuntimeException(StructureStoppedException("stopping")) to (503 to "/status/service-unavailable"),
      StructureJobException("no job") to (503 to "/status/service-unavailable"),
      RuntimeException("bad data", InvalidDataException()) to (400 to "/status/operation-invalid"),
      IllegalArgumentException("outer", IllegalStateException("root")) to (400 to "/status/operation-invalid"),
      StructureLockTimeoutException() to (500 to "/status/internal"),
      StructureException(StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, "gone") to (404 to "/status/not-found"),
      IllegalStateException("boom") to (500 to "/status/internal")
    )
    val problems = cases.map { (error, _) -> problem(error) }
    assertEquals(cases.map { it.second }, problems.map { it.status to it.type })
    // the root cause's message is preferred to the wrapper's
    assertEquals(listOf("Team (#3) not found.", "bad data", "root", "boom"), listOf(0, 5, 6, 9).map { problems[it].detail })
    assertEquals(listOf(jobId), problems[1].data)
    assertEquals(listOf("busy"), problems[2].data)
    // The instance is the request path for every kind of failure.
    assertTrue(problems.all { it.instance == "/cfd/5" })
  }

  @Test
  fun `a cortex problem is titled by its class and details each exception of the chain with localized arguments`() {
    // Delivery 5 named Release feeds the invalidSource message, which quotes both its id and its
    // name.
    val delivery = Delivery(5, "Release", StructureIssueSourceConfig(1), DeliveryWorkflow.PLANNING,
      CfdDeliveryParams(Instant.EPOCH, 0, emptyMap(), 0, null), null, null, PermissionSubject.Anyone())
    // A chain of three: CfdAO 5 missing, caused by an unloadable scope, caused by a plain
    // IllegalStateException.
    val missing = problem(RuntimeException(entityMissing("CfdAO", 5, invalidSource(delivery, IllegalStateException("no scope")))))
    assertEquals("Not found", missing.title)
    // The detail joins the message of each exception in the chain with newlines, outermost first,
    // and shows CfdAO as Forecast.
    assertEquals("Forecast (#5) not found.\nCannot load the scope of delivery (#5) \"Release\".\nno scope", missing.detail)
    assertNull(missing.data)
    val plain = problem(CortexException("plain words"))
    assertEquals(Triple(500, "Internal error", "plain words"), Triple(plain.status, plain.title, plain.detail))
    // Team props with neither name nor source fail validation, and that failure is what is sent
    // through the interceptor.
    val invalid = problem(runCatching { TeamProps.validate(TeamProps(null, null), host.helper.i18n) }.exceptionOrNull()!!)
    assertEquals(listOf(400, "/status/validation", "Invalid input", "One or more input values are not valid."),
      listOf(invalid.status, invalid.type, invalid.title, invalid.detail))
    // Each invalid field becomes one RestValidationError in data, in the order the validator
    // reports them.
    assertEquals(listOf("name", "issueSource").map { RestValidationError(it, "A value is required.") }, invalid.data)
  }
}
