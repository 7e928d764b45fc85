/*
 * Test harness. Each test starts a DeliverHost on a free port from a site file and talks to its
 * REST API with the JDK HTTP client, Basic credentials and Jackson JSON. Reply wraps the status
 * and the parsed body, with assertions for success and problem answers. Helpers build the team,
 * delivery and reader config bodies that the subclasses send.
 */
package com.almworks.structure.deliver.example

import com.atlassian.jira.standin.Site
import com.atlassian.upm.api.license.entity.PluginLicense
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.util.Base64

/** An HTTP answer: the status and the JSON body, if any. */
class Reply(val status: Int, val json: JsonNode?) {
  /**
   * Throws if the reply had no body.
   */
  operator fun get(field: String): JsonNode = json!![field]

  /** Asserts a problem answer of this status and type. */
  fun problem(status: Int, type: String): Reply = also {
    // The JSON goes into the failure message, so a wrong status shows the server's answer.
    assertEquals(status, this.status, "$json")
    // Problem answers name their kind in type, as a path such as /status/forbidden.
    assertEquals(type, this["type"].textValue)
  }

  /**
   * The assertion runs before the !!, so a non-200 reply without a body fails on its status.
   */
  fun ok(): JsonNode = json.also { assertEquals(200, status, "$json") }!!
}

/** Starts the example's wiring on a free port from the test site for each test and calls it over HTTP. */
abstract class HostTest {
  lateinit var host: DeliverHost
  private val client = HttpClient.newHttpClient()
  private val mapper = ObjectMapper()

  /** The site file the host is built from, a test resource. */
  open val siteFile = "/test-site.json"

  /**
   * The site file is a class-path resource; getResource returns null when it is absent, and the !!
   * then throws.
   */
  fun site(): Site = Site.read(File(HostTest::class.java.getResource(siteFile)!!.toURI()))

  @BeforeEach
  fun startHost() {
    // Port 0 lets the host choose a free port, which call() reads back through host.port.
    host = DeliverHost(site(), 0).start()
  }

  @AfterEach
  fun stopHost() = host.stop()

  /** Passes the licence check: sets a marketplace licence, as only tests do. */
  fun license() = host.pluginLicenseManager.setLicenseForTests(PluginLicense("Tests", false, null, null, null))

  /**
   * Every call goes to REST_PATH on the loopback address and sends JSON; unless user is null it
   * adds Basic credentials with a fixed password, and a null user makes an anonymous request.
   */
  fun call(method: String, path: String, body: Any? = null, user: String? = "alice"): Reply {
    val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${host.port}$REST_PATH$path"))
      .header("Content-Type", "application/json")
      .method(method, body?.let { BodyPublishers.ofString(mapper.writeValueAsString(it)) } ?: BodyPublishers.noBody())
    user?.let { request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:x".toByteArray())) }
    val response = client.send(request.build(), BodyHandlers.ofString())
    // An empty body becomes a null json, which is how 204 replies arrive.
    return Reply(response.statusCode(), response.body().takeIf { it.isNotEmpty() }?.let { mapper.readTree(it) })
  }

  fun get(path: String, user: String? = "alice") = call("GET", path, null, user)
  fun post(path: String, body: Any, user: String? = "alice") = call("POST", path, body, user)
  fun put(path: String, body: Any, user: String? = "alice") = call("PUT", path, body, user)
  fun delete(path: String, user: String? = "alice") = call("DELETE", path, null, user)

  fun team(name: String, jql: String) = mapOf("name" to name, "issueSource" to mapOf("provider" to "jql", "jql" to jql))

  /**
   * The defaults describe a structure 1 delivery with a fixed target date in milliseconds and 42
   * training days.
   */
  fun delivery(name: String, structureId: Long = 1, targetDate: Long = 1801440000000L) = mapOf(
    "name" to name, "issueSource" to mapOf("provider" to "structure", "structureId" to structureId),
    "cfdParams" to mapOf("targetDate" to targetDate, "trainingDays" to 42, "gracePeriodPercent" to 10))

  /**
   * An attribute spec in time format; params carries extra settings such as a field id.
   */
  fun spec(id: String, params: Map<String, Any> = emptyMap()) = mapOf("id" to id, "format" to "time", "params" to params)

  /**
   * A valid reader config shared by the tests; its ids refer to issue types and resolutions
   * defined by the test sites.
   */
  val config = mapOf(
    "whenAppearedAttributeSpec" to spec("created"),
    "whenWorkStartedAttributeSpec" to spec("customfield", mapOf("fieldId" to 10100)),
    "whenCompletedAttributeSpec" to spec("resolved"),
    "estimationIssueTypes" to listOf("10000"), "scopeIssueTypes" to listOf("10001"),
    "workDoneResolutions" to listOf("1"), "bugIssueTypes" to emptyList<String>())
}
