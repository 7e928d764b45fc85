/*
 * Drives the CFD endpoint over a planned delivery. One test checks the synchronous answer's
 * charts, per-team results, dates and messages, and that a GET reuses the computed result while a
 * POST recomputes it. The other restarts the host with a zero async timeout, so a GET answers 202
 * with a job id, which is polled until the result arrives.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 5: the CFD forecast, its refresh and its async answer. */
class CfdTest : ForecastTest() {
  @Test
  fun `the forecast answers charts, team results, dates and messages, and POST recomputes`() {
    val id = planned()
    // Read before the first GET, so the freshly computed originDate can be bounded from below.
    val before = System.currentTimeMillis()
    val cfd = cfd(id)
    // team C has no done stories, so no throughput: the result is incomplete and has no completion date
    assertEquals("incomplete", cfd["status"].textValue)
    assertTrue(cfd["completion"].isNull)
    assertTrue(cfd["originDate"].longValue >= before)
    assertEquals(target, cfd["targetDate"].longValue)
    // The grace date lies past the target because planned() sets gracePeriodPercent to 10.
    assertTrue(cfd["graceTargetDate"].longValue > target)
    // A and B finish their open stories (2 and 1) in the simulation; D's story (no team) and C's stay open
    val overall = cfd["overallChart"]["series"]
    // The last point of the overall done series is the number of stories done by the end of the
    // simulation; every series is as long as the timestamps.
    assertEquals(10, overall["storyDone"].last().intValue)
    assertEquals(overall["storyDone"].size(), cfd["overallChart"]["timestamps"].size())
    // One team chart per created team, keyed by team id as a string.
    assertEquals(teams.values.map { "$it" }.toSet(), cfd["teamCharts"].fieldNames.asSequence().toSet())
    for ((project, left) in listOf("A" to 2, "B" to 1)) {
      val team = cfd.team(project)
      assertEquals("ok", team["status"].textValue)
      assertEquals("Team $project", team["name"].textValue)
      assertEquals(left, team["storiesRemaining"].intValue)
      assertTrue(team["throughput"].doubleValue > 0)
      assertTrue(team["completion"]["mean"].longValue > cfd["originDate"].longValue)
    }
    val c = cfd.team("C")
    assertEquals("insufficient-data", c["status"].textValue)
    assertTrue(c["completion"].isNull)
    val orphans = cfd["messages"].single { it["code"].textValue == "orphan-issues" }
    assertEquals(listOf("1", "1"), listOf(orphans["arg1"].textValue, orphans["arg2"].textValue))
    assertTrue(cfd["messages"].any { it["code"].textValue == "no-team-throughput" && it["teamId"].longValue == teams["C"] })

    // A second GET answers the same originDate, so the result is kept; a POST recomputes it and
    // moves the originDate forward.
    assertEquals(cfd["originDate"], cfd(id)["originDate"])
    assertTrue(refresh(id)["originDate"].longValue > cfd["originDate"].longValue)
  }

  @Test
  fun `a short timeout answers 202 with a job id, which later gives the result`() {
    // The host from @BeforeEach is replaced so the new one starts with the property set; clearing
    // it in finally keeps it out of later tests.
    host.stop()
    System.setProperty("structure.deliver.rest.async.timeout", "0")
    try {
      host = DeliverHost(site(), 0).start()
    } finally {
      System.clearProperty("structure.deliver.rest.async.timeout")
    }
    val id = planned()
    // With a zero timeout the first GET does not wait for the result; it answers a problem whose
    // data carries the job id.
    val jobId = get("/cfd/$id").problem(202, "/status/async")["data"][0]["jobId"].longValue
    var reply = get("/cfd/$id?jobId=$jobId")
    // Polls every 50 ms until the job stops answering 202.
    while (reply.status == 202) {
      Thread.sleep(50)
      reply = get("/cfd/$id?jobId=$jobId")
    }
    assertEquals(id, reply.ok()["delivery"]["id"].longValue)
    assertEquals("incomplete", reply["cfd"]["status"].textValue)
  }
}
