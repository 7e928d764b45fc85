/*
 * Covers the delivery REST resource: a full create, read, update, filter and delete cycle, then
 * the refusals for invalid input, for deliveries hidden from a user and for unknown ids.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 3: deliveries. */
class DeliveryTest : HostTest() {
  @Test
  fun `deliveries are created, read, updated and deleted`() {
    license()
    // The lead is given by user key and comes back resolved to a display name; the issue source
    // comes back with the structure's name.
    val created = post("/deliveries", delivery("Release 1") + ("lead" to mapOf("id" to "bob"))).ok()
    val id = created["id"].longValue
    // New deliveries start at status id 1.
    assertEquals(1, created["statusId"].intValue)
    assertEquals("Roadmap", created["issueSource"]["displayName"].textValue)
    assertEquals("Bob", created["lead"]["name"].textValue)
    assertEquals("Release 1.1", put("/deliveries/$id", delivery("Release 1.1")).ok()["name"].textValue)
    // status=1 finds the updated delivery and status=2 finds none, because nothing moved it on.
    assertEquals(listOf("Release 1.1"), get("/deliveries?status=1").ok().map { it["name"].textValue })
    assertEquals(0, get("/deliveries?status=2").ok().size())
    assertEquals(204, delete("/deliveries/$id").status)
    get("/deliveries/$id").problem(404, "/status/not-found")
  }

  @Test
  fun `invalid deliveries answer 400 with data, and hidden or missing ones 404`() {
    license()
    // One request breaks three rules; the errors come back in this order, with nested paths joined
    // by a slash.
    val data = post("/deliveries", delivery("", structureId = 77, targetDate = 0)).problem(400, "/status/validation")["data"]
    assertEquals(listOf("name", "issueSource/structureId", "cfdParams/targetDate"), data.map { it["path"].textValue })
    // The default user can create a delivery on structure 2, but the other user cannot see that
    // structure, so the delivery answers them as not found rather than forbidden and is left out
    // of their list.
    val hidden = post("/deliveries", delivery("Private", structureId = 2)).ok()["id"].longValue
    get("/deliveries/$hidden", user = "bob").problem(404, "/status/not-found")
    assertEquals(0, get("/deliveries", user = "bob").ok().size())
    assertEquals("Delivery (#99) not found.", get("/deliveries/99").problem(404, "/status/not-found")["detail"].textValue)
  }
}
