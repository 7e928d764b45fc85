/*
 * Checks the three refusals: a request without credentials gets 401, a user without structure
 * access gets 403 forbidden, and an unlicensed host gets 403 unlicensed.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Test

/** Job 10: the errors for anonymous, no-access and unlicensed callers. */
class AccessTest : HostTest() {
  @Test
  fun `anonymous answers 401, no structure access 403, no licence 403 unlicensed`() {
    get("/views/teams", user = null).problem(401, "/status/unauthorized")
    get("/views/deliveries", user = "carol").problem(403, "/status/forbidden")
    get("/teams").problem(403, "/status/unlicensed")
  }
}
