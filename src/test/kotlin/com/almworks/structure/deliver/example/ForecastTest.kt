/*
 * Base for tests that need a forecastable delivery. It switches to the forecast site, and
 * planned() sets up the licence, config, teams and delivery in the order the REST checks require.
 * It records the team ids so that team() can find each project's entry in the results.
 */
package com.almworks.structure.deliver.example

import org.codehaus.jackson.JsonNode
import java.util.concurrent.TimeUnit

/**
 * Forecasts over the forecast site: projects A and B with stories done over past weeks, C with none done, D with no
 * team; structure 1 (Roadmap) holds them all, structure 2 a part of B. The simulation is random: tests assert what
 * holds for any draw.
 */
abstract class ForecastTest : HostTest() {
  override val siteFile = "/forecast-site.json"

  /** Half a year ahead: the delivery's target date. */
  val target = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(180)

  /** Team ids by project. */
  lateinit var teams: Map<String, Long>

  /**
   * Behind the licence check: the reader config, one team per project A, B and C, and a PLANNING delivery on the
   * structure, trained on all history (0 training days, so the site's dates never go stale); its id.
   */
  fun planned(structureId: Long = 1): Long {
    license()
    put("/configs/default", config).ok()
    // Records the ids for team(); calling planned() again replaces the map.
    teams = listOf("A", "B", "C").associateWith { post("/teams", team("Team $it", "project = $it")).ok()["id"].longValue }
    val params = mapOf("targetDate" to target, "trainingDays" to 0, "gracePeriodPercent" to 10)
    val id = post("/deliveries", delivery("Release", structureId, target) + ("cfdParams" to params)).ok()["id"].longValue
    // Deliveries start at status 1; the forecast tests need status 2.
    put("/deliveries/$id/status", 2).ok()
    return id
  }

  fun cfd(id: Long): JsonNode = get("/cfd/$id").ok()["cfd"]

  /**
   * A POST recomputes the forecast rather than answering the one already computed.
   */
  fun refresh(id: Long): JsonNode = call("POST", "/cfd/$id").ok()["cfd"]

  /**
   * Team results are keyed by team id as a string; getValue throws for a project with no team,
   * such as D.
   */
  fun JsonNode.team(project: String): JsonNode = this["teamResults"][teams.getValue(project).toString()]

  fun JsonNode.codes(): List<String> = this["messages"].map { it["code"].textValue }
}
