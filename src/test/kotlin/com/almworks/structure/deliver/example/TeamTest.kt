/*
 * Team CRUD over REST and its refusals: validation of a blank name and an incomplete query, an
 * unknown id, and a user who cannot manage the config.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 2: teams. */
class TeamTest : HostTest() {
  @Test
  fun `teams are created, read, updated and deleted`() {
    license()
    val id = post("/teams", team("Alpha", "project = A")).ok()["id"].longValue
    post("/teams", team("Beta", "project = B")).ok()
    assertEquals("project = A", get("/teams/$id").ok()["issueSource"]["jql"].textValue)
    assertEquals("Alpha 2", put("/teams/$id", team("Alpha 2", "project = A")).ok()["name"].textValue)
    // The renamed team keeps its place before Beta in the list.
    assertEquals(listOf("Alpha 2", "Beta"), get("/teams").ok().map { it["name"].textValue })
    assertEquals(204, delete("/teams/$id").status)
    get("/teams/$id").problem(404, "/status/not-found")
    assertEquals(listOf("Beta"), get("/teams").ok().map { it["name"].textValue })
  }

  @Test
  fun `invalid teams answer 400 with data, missing ones 404, and only config managers may edit`() {
    license()
    // A blank name and a query that stops after the operator fail together, and the name error
    // comes first.
    val data = post("/teams", team(" ", "project = ")).problem(400, "/status/validation")["data"]
    assertEquals(listOf("name", "issueSource/jql"), data.map { it["path"].textValue })
    // No team has id 7 here, so the PUT answers not found with the id in the detail.
    assertEquals("Team (#7) not found.", put("/teams/7", team("X", "project = A")).problem(404, "/status/not-found")["detail"].textValue)
    // The host is licensed, but this user may not manage the config, so the create is forbidden.
    post("/teams", team("Bob's", "project = B"), user = "bob").problem(403, "/status/forbidden")
  }
}
