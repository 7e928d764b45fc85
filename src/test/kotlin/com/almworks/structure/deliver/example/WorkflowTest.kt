/*
 * Moves one delivery's status through the REST status endpoint. A step of one, or a repeat of the
 * current status, is answered with the new status. A jump of two is refused with 400, names the
 * current status and changes nothing, and an unknown status id gives 404.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 4: the delivery workflow, steps of one only. */
class WorkflowTest : HostTest() {
  @Test
  fun `status moves one step at a time`() {
    license()
    val id = post("/deliveries", delivery("Release")).ok()["id"].longValue
    assertEquals(2, put("/deliveries/$id/status", 2).ok()["statusId"].intValue)
    assertEquals(2, put("/deliveries/$id/status", 2).ok()["statusId"].intValue)
    assertEquals(1, put("/deliveries/$id/status", 1).ok()["statusId"].intValue)
    val refused = put("/deliveries/$id/status", 3).problem(400, "/status/operation-invalid")
    assertEquals("The delivery status was already changed to Backlog.", refused["detail"].textValue)
    assertEquals(1, get("/deliveries/$id").ok()["statusId"].intValue)
    put("/deliveries/$id/status", 9).problem(404, "/status/not-found")
  }
}
