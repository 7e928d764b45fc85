/*
 * Checks that creating a team invalidates cached forecasts: the teams view lists each team's
 * deliveries, and once a second team is posted that view must already include the delivery for it.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 15: storage and the lifecycle; the message bus carries the edits that clear the forecast caches. */
class LifecycleTest : HostTest() {
  /**
   * Maps each team name to the names of its deliveries in the teams view.
   */
  private fun teamDeliveries() = get("/views/teams?sortBy=name").ok()["items"].associate { t ->
    t["name"].textValue to t["deliveries"].map { it["name"].textValue }
  }

  @Test
  fun `a new team clears the cached forecasts`() {
    license()
    put("/configs/default", config).ok()
    post("/teams", team("Alpha", "project = A")).ok()
    val id = post("/deliveries", delivery("Release")).ok()["id"].longValue
    put("/deliveries/$id/status", 2).ok()
    // This first view computes the forecast that the new team must invalidate.
    assertEquals(mapOf("Alpha" to listOf("Release")), teamDeliveries())
    post("/teams", team("Beta", "project = B")).ok()
    assertEquals(mapOf("Alpha" to listOf("Release"), "Beta" to listOf("Release")), teamDeliveries())
  }
}
