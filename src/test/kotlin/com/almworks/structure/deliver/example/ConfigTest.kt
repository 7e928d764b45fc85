/*
 * Checks the default reader configuration endpoint. An unlicensed host reads an empty config but
 * refuses writes. Once licensed, a PUT stores and echoes the config, and an unknown issue type
 * answers a validation problem with a path and a message.
 */
package com.almworks.structure.deliver.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 1: the default reader configuration. */
class ConfigTest : HostTest() {
  @Test
  fun `reading needs no licence, writing does`() {
    val empty = get("/configs/default").ok()
    assertTrue(empty["whenAppearedAttributeSpec"].isNull)
    assertEquals(0, empty["scopeIssueTypes"].size())
    put("/configs/default", config).problem(403, "/status/unlicensed")
  }

  @Test
  fun `a licensed admin stores the config, and invalid input answers 400 with data`() {
    license()
    assertEquals("customfield", put("/configs/default", config).ok()["whenWorkStartedAttributeSpec"]["id"].textValue)
    val stored = get("/configs/default").ok()
    // asText reads the field id whether the node holds a number or a string.
    assertEquals("10100", stored["whenWorkStartedAttributeSpec"]["params"]["fieldId"].asText())
    assertEquals(listOf("10001"), stored["scopeIssueTypes"].map { it.textValue })
    // Adding a map pair replaces scopeIssueTypes in the otherwise valid config, so the first error
    // is about that field.
    val errors = put("/configs/default", config + ("scopeIssueTypes" to listOf("999"))).problem(400, "/status/validation")["data"]
    assertEquals("scopeIssueTypes", errors[0]["path"].textValue)
    assertEquals("Unknown issue type: 999.", errors[0]["message"].textValue)
  }
}
