/*
 * Runs one forecast before the team adjustments, one after and one after clearing them, comparing
 * status, throughput and story counts per team; the delivery list view must follow the adjusted
 * completion.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 6: team adjustments and the ignore flag change the next forecast; clearing drops them. */
class AdjustmentTest : ForecastTest() {
  @Test
  fun `adjustments and ignore change the next result, and clearing drops them`() {
    val id = planned()
    assertEquals("incomplete", cfd(id)["status"].textValue)
    // A manual plan for team A: weekly throughput, planned epics and stories per epic, which take
    // the place of what the history alone gives.
    val plan = mapOf("weeklyThroughputPlan" to 50.0, "epicsPlan" to 3, "averagePerEpicPlan" to 2)
    assertEquals(204, put("/cfd/$id/team/${teams["A"]}", plan).status)
    // The ignore flag takes team C out, so its missing throughput no longer makes the result
    // incomplete.
    assertEquals(204, put("/cfd/$id/team/${teams["C"]}/ignore", true).status)

    val adjusted = cfd(id)
    assertEquals("ok", adjusted["status"].textValue)
    val a = adjusted.team("A")
    assertEquals(50.0, a["throughput"].doubleValue, 1e-6)
    assertEquals(3, a["teamParams"]["epicsPlan"].intValue)
    // two planned epics more than the one there is, two stories each
    assertEquals(4, a["storiesPredicted"].intValue)
    // Remaining stories are the 4 predicted ones plus A's 2 open ones.
    assertEquals(6, a["storiesRemaining"].intValue)
    assertEquals("ignored", adjusted.team("C")["status"].textValue)
    val completion = adjusted["completion"]["mean"].longValue
    // The delivery completes when the last counted team does, so its mean is the larger of A's and
    // B's; C is ignored.
    assertEquals(listOf("A", "B").maxOf { adjusted.team(it)["completion"]["mean"].longValue }, completion)

    // status=2 filters the list view to the status that planned() set.
    val view = get("/views/deliveries?status=2").ok()["items"].single()
    assertEquals(completion, view["trendingDate"].longValue)
    // The light compares the completion with the grace target date: a completion later than that
    // date is red, otherwise green.
    val light = if (completion > adjusted["graceTargetDate"].longValue) "red" else "green"
    assertEquals(light, view["statusLight"].textValue)

    // Clearing all team params also drops the ignore flag, so C falls back to insufficient-data
    // and the result to incomplete.
    assertEquals(204, delete("/cfd/$id/teams").status)
    val cleared = cfd(id)
    assertEquals("incomplete", cleared["status"].textValue)
    assertTrue(cleared.team("A")["teamParams"].isNull)
    assertEquals(0, cleared.team("A")["storiesPredicted"].intValue)
    assertEquals("insufficient-data", cleared.team("C")["status"].textValue)
  }
}
