/*
 * Checks the pages outside the REST API over raw HTTP. page() fetches a path with optional Basic
 * credentials and asserts 200, and text() and link() pull an element's text or href by id with
 * regular expressions. The tests read the console's page data for users with different rights, the
 * licence page before and after a licence is set, the translations script, the support text and
 * the perfstats log after one simulation run.
 */
package com.almworks.structure.deliver.example

import com.atlassian.upm.api.license.entity.PluginLicense
import org.codehaus.jackson.map.ObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.util.Base64
import java.util.ResourceBundle

/** Jobs 11 to 14: the console and licence pages, the translations, the support info and the performance log. */
class PagesTest : HostTest() {
  /**
   * A separate client, since these pages lie outside REST_PATH, which call() always prefixes.
   */
  private val client = HttpClient.newHttpClient()

  private fun page(path: String, user: String? = "alice"): HttpResponse<String> {
    val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${host.port}$path"))
    user?.let { request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:x".toByteArray())) }
    // Every page must answer 200, even for anonymous users; refusals show up in the page body.
    return client.send(request.build(), BodyHandlers.ofString()).also { assertEquals(200, it.statusCode(), it.body()) }
  }

  /**
   * Captures the text between id="…"> and the next <; the !! fails the test when no element has
   * that id.
   */
  private fun HttpResponse<String>.text(id: String) = Regex("id=\"$id\">([^<]*)<").find(body())!!.groupValues[1]
  private fun HttpResponse<String>.link(id: String) = Regex("id=\"$id\" href=\"([^\"]*)\"").find(body())!!.groupValues[1]

  /**
   * The version comes from the plugin accessor, so the expected text follows whatever the host
   * reports.
   */
  private val version get() = host.pluginAccessor.getPlugin("com.almworks.structure.deliver").version

  @Test
  fun `console shows its page data, disabled without structure access, an error when anonymous`() {
    license()
    put("/configs/default", config).ok()
    val alice = page(CONSOLE_PATH)
    // The values are read by element id in the same order as the list below; after license() the
    // source reads marketplace and the licensee Tests.
    assertEquals(listOf("true", "10000", "true", "true", "true", "false", "true", "marketplace", "Tests"),
      listOf("default-config-present", "epic-issue-type-id", "can-create-delivery", "can-manage-config", "licensed",
        "license-expiring", "license-adminable", "license-source", "license-licensee").map { alice.text(it) })
    // A user who may open the console but not create deliveries, manage the config or administer
    // the licence.
    val bob = page(CONSOLE_PATH, "bob")
    assertEquals(listOf("false", "false", "false"),
      listOf("can-create-delivery", "can-manage-config", "license-adminable").map { bob.text(it) })
    // A user without structure access gets the disabled marker instead of the page data.
    assertTrue(page(CONSOLE_PATH, "carol").body().contains("id=\"disabled\""))
    // An anonymous request still gets 200, with the error message as the only list item.
    assertEquals("<li>Please log in to use this plugin.</li>", Regex("<li>.*</li>").find(page(CONSOLE_PATH, null).body())!!.value)
  }

  @Test
  fun `licence page shows the unlicensed state and the links`() {
    // No license() call here, so the page shows the unlicensed state.
    val details = page(LICENSE_DETAILS_PATH)
    assertEquals("The plugin is not licensed.", details.text("unlicensed"))
    assertEquals(listOf("false", "none", version, "TEST-SITE-0000-0001"),
      listOf("licensed", "license-source", "plugin-version", "server-id").map { details.text(it) })
    assertEquals("https://vendor.example/deliver/evaluate.html?serverId=TEST-SITE-0000-0001", details.link("evaluation-url"))
    assertEquals("mailto:sales@vendor.example?subject=Deliver%20License%20Request,%20Server%20ID%20TEST-SITE-0000-0001",
      details.link("evaluation-mail-url"))
    // Links to the host are built from the request's address and port.
    assertEquals("http://127.0.0.1:${host.port}/plugins/servlet/upm#manage/com.almworks.structure.deliver", details.link("upm-manage-url"))
    assertEquals("https://marketplace.atlassian.com/plugins/com.almworks.structure.deliver", details.link("marketplace-url"))
    assertEquals("http://127.0.0.1:${host.port}$LICENSE_DETAILS_PATH", details.link("license-redirect-url"))

    // An evaluation licence that expires in ten days (86,400,000 ms a day) counts as expiring
    // soon.
    host.pluginLicenseManager.setLicenseForTests(
      PluginLicense("Tests", true, System.currentTimeMillis() + 86_400_000L * 10, null, null))
    val licensed = page(LICENSE_DETAILS_PATH)
    assertEquals(listOf("true", "true", "true"),
      listOf("licensed", "license-evaluation", "license-expiring-soon").map { licensed.text(it) })
  }

  @Test
  fun `translations come for the console's locale`() {
    // The console loads its translations through its first script tag, which carries the locale as
    // a query parameter.
    val url = Regex("<script src=\"([^\"]*)\"").find(page(CONSOLE_PATH).body())!!.groupValues[1]
    assertEquals("$I18N_PATH?locale=en", url)
    val english = page(url, null)
    // The script wraps a JSON object in a call, so the text between the first ", " and the last
    // ");" is parsed as the map.
    val texts = ObjectMapper().readValue(english.body().substringAfter(", ").substringBeforeLast(");"), Map::class.java)
    val bundle = ResourceBundle.getBundle("i18n.deliver")
    // Exactly the bundle's keys that start with sd. are served, no more and no fewer.
    assertEquals(bundle.keySet().filter { it.startsWith("sd.") }.toSet(), texts.keys)
    assertEquals("Please log in to use this plugin.", texts["sd.error.anonymous.na"])
  }

  @Test
  fun `support shows key, version and licence`() {
    // Before any licence, the licence fields read false, none or null and the user count 0; the
    // text ends with a newline.
    assertEquals("key: com.almworks.structure.deliver\nversion: $version\nlicence: valid=false, source=none, licensee=null, " +
      "evaluation=false, expiryDate=null, maintenanceExpiryDate=null, maximumUsers=null\nusers: 0\n", page(SUPPORT_PATH).body())
    license()
    assertTrue(page(SUPPORT_PATH).body().contains("licence: valid=true, source=marketplace, licensee=Tests,"))
  }

  @Test
  fun `perfstats lists the simulation runs`() {
    // Only the header line appears while no simulation has run.
    assertEquals("Deliver CFD Simulation\n", page(PERFSTATS_PATH).body())
    license()
    put("/configs/default", config).ok()
    post("/teams", team("Alpha", "project = A")).ok()
    val id = post("/deliveries", delivery("Release")).ok()["id"].longValue
    put("/deliveries/$id/status", 2).ok()
    var cfd = get("/cfd/$id")
    // Follows the job id until the run finishes, so that the perfstats entry exists.
    while (cfd.status == 202) cfd = get("/cfd/$id?jobId=${cfd["data"][0]["jobId"].longValue}")
    cfd.ok()
    val lines = page(PERFSTATS_PATH).body().lines()
    // The second output line names the delivery with two spaces of indent, and the third its
    // simulation with four.
    assertTrue(lines[1].startsWith("  Delivery (#$id), "), lines[1])
    assertTrue(lines[2].startsWith("    Sim: "), lines[2])
  }
}
