/*
 * Plans a delivery on structure 2, which gives an incomplete forecast, then removes that structure
 * from the host and refreshes. The result must switch to invalid-source with no team results, no
 * completion and an error message.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 5: a delivery whose structure is gone answers the invalid-source status with its message. */
class InvalidSourceTest : ForecastTest() {
  @Test
  fun `a delivery whose structure is gone answers invalid-source`() {
    val id = planned(structureId = 2)
    assertEquals("incomplete", cfd(id)["status"].textValue)
    host.structure.removeStructure(2)
    // refresh rather than cfd, so the forecast is recomputed without the structure instead of
    // being answered as already computed.
    val cfd = refresh(id)
    assertEquals("invalid-source", cfd["status"].textValue)
    assertTrue(cfd["teamResults"].size() == 0 && cfd["completion"].isNull)
    val message = cfd["messages"].single { it["code"].textValue == "invalid-source" }
    assertEquals("error", message["severity"].textValue)
    assertTrue(message["message"].textValue.startsWith("Cannot load scope: "), "$message")
  }
}
