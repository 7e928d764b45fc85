/*
 * Exercises the teams and deliveries views through the host's HTTP helpers. Each test posts three
 * entities out of name order, then reads pages and compares the item names with the total, page
 * and pageSize fields.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Jobs 7 and 8: the teams and deliveries views, with paging, sorting and the name filter. */
class ViewTest : HostTest() {
  /**
   * Keeps the name text of each item on the answered page, in the order the page gives them.
   */
  private fun names(path: String) = get(path).ok()["items"].map { it["name"].textValue }

  @Test
  fun `views answer pages without a licence`() {
    val page = get("/views/teams").ok()
    // With no licence and nothing created, the page still answers: total 0, page 1 and pageSize
    // 25.
    assertEquals(listOf(0, 1, 25), listOf("total", "page", "pageSize").map { page[it].intValue })
    assertEquals(0, get("/views/deliveries").ok()["items"].size())
  }

  @Test
  fun `the teams view pages, sorts and filters`() {
    license()
    listOf("Beta", "Alpha", "Gamma").forEach { post("/teams", team(it, "project = A")).ok() }
    assertEquals(listOf("Alpha", "Beta", "Gamma"), names("/views/teams?sortBy=name"))
    // Descending by name gives Gamma, Beta, Alpha. Page 2 of size 2 holds only Alpha, while total
    // still counts all three.
    val page = get("/views/teams?sortBy=name&sortOrder=desc&page=2&pageSize=2").ok()
    assertEquals(listOf("Alpha"), page["items"].map { it["name"].textValue })
    assertEquals(listOf(3, 2, 2), listOf("total", "page", "pageSize").map { page[it].intValue })
    // "AMM" matches only Gamma, so the name filter ignores case and matches inside a name.
    assertEquals(listOf("Gamma"), names("/views/teams?name=AMM"))
  }

  @Test
  fun `the deliveries view pages, sorts and filters by status and name`() {
    license()
    listOf("Beta", "Alpha", "Gamma").forEach { post("/deliveries", delivery(it)).ok() }
    assertEquals(listOf("Gamma", "Beta", "Alpha"), names("/views/deliveries?status=1&sortBy=name&sortOrder=desc"))
    assertEquals(listOf("Beta"), names("/views/deliveries?status=1&sortBy=name&page=2&pageSize=1"))
    assertEquals(listOf("Alpha"), names("/views/deliveries?status=1&name=ALP"))
    // Without a status parameter, none of the three deliveries is listed.
    assertEquals(emptyList<String>(), names("/views/deliveries"))
  }
}
