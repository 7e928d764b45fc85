/*
 * Forecasts a planned delivery, moves it to status 3 and checks that each team with an OK result
 * now carries plan params copied from its simulated actuals. It then moves the delivery to status
 * 4 and checks the stamped delivery date and that the delivery is no longer forecast.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 4 with a forecast: PLANNING to IN_PROGRESS commits the simulated plans; DONE stamps the delivery date. */
class PlanCommitTest : ForecastTest() {
  @Test
  fun `IN_PROGRESS commits the simulated plans and DONE stamps the delivery date`() {
    val id = planned()
    val planning = cfd(id)
    put("/deliveries/$id/status", 3).ok()
    val tracking = cfd(id)
    for (project in listOf("A", "B")) {
      val simulated = planning.team(project)
      val plan = tracking.team(project)["teamParams"]
      // Throughput is a double and is compared within 1e-9; the epic counts must match exactly.
      assertEquals(simulated["throughputActual"].doubleValue, plan["weeklyThroughputPlan"].doubleValue, 1e-9)
      assertEquals(simulated["epicsActual"].intValue, plan["epicsPlan"].intValue)
      assertEquals(simulated["storiesPerEpic"].intValue, plan["averagePerEpicPlan"].intValue)
    }
    // a team without an OK result gets no plan
    assertTrue(tracking.team("C")["teamParams"]["weeklyThroughputPlan"].isNull)

    val before = System.currentTimeMillis()
    val done = put("/deliveries/$id/status", 4).ok()
    // The server sets the date during the PUT, so it falls between the two clock readings.
    assertTrue(done["dateDelivered"].longValue in before..System.currentTimeMillis())
    // The date is stored, not only returned by the PUT.
    assertEquals(done["dateDelivered"], get("/deliveries/$id").ok()["dateDelivered"])
    // only PLANNING and IN_PROGRESS deliveries are forecast
    get("/cfd/$id").problem(404, "/status/not-found")
  }
}
