/*
 * Checks the UI look-up endpoints on the forecast site: structure search by name and limit, JQL
 * validation that answers a list of path and message errors (empty when the query is valid), and
 * board search plus a board's query.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URLEncoder

/** Job 9: the UI look-ups. */
class UiTest : ForecastTest() {
  private fun names(path: String) = get(path).ok().map { it["name"].textValue }

  /**
   * The query is URL-encoded so that spaces, = and ( survive in the parameter.
   */
  private fun validate(jql: String) = get("/ui/query/validate?q=" + URLEncoder.encode(jql, "UTF-8")).ok()

  @Test
  fun `structures, JQL validation and boards answer`() {
    license()
    assertEquals(listOf("Roadmap", "Side plan"), names("/ui/structures"))
    // Name matching ignores case, so SIDE finds Side plan.
    assertEquals(listOf("Side plan"), names("/ui/structures?name=SIDE&limit=5"))
    // limit keeps the first entries of the list.
    assertEquals(listOf("Roadmap"), names("/ui/structures?limit=1"))

    assertEquals(0, validate("project = A AND status != Done").size())
    val syntax = validate("project = (").single()
    assertEquals("jql", syntax["path"].textValue)
    assertTrue(syntax["message"].textValue.isNotBlank())
    assertTrue(validate("nofield = 1").single()["message"].textValue.contains("nofield"))

    assertEquals(listOf("Team A", "Team B"), names("/ui/boards"))
    assertEquals(listOf("Team B"), names("/ui/boards?name=b&limit=1"))
    // A board's query comes back in the name field.
    assertEquals("project = B", get("/ui/boards/2/jql").ok()["name"].textValue)
    get("/ui/boards/9/jql").problem(404, "/status/not-found")
  }
}
