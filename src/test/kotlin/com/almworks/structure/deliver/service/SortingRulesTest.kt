/*
 * Sorts three hand-built delivery view items and three teams with the sorted extensions, then
 * compares the resulting ids. Each delivery field is set so that case, absent values and the user
 * cache's display names change the order. The second test repeats each order reversed.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.domain.DeliveryWorkflowItem
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.Team
import com.almworks.structure.deliver.example.DeliverHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.Instant

/** The orders of the deliveries' and the teams' views. */
class SortingRulesTest {
  // the leads' names come from the user cache: zoe is "Abby", bob is "Bob"
  private val users = DeliverHost(rulesSite(), 0).signIn("alice").deliveryService.restUserCache

  /**
   * Only the id, name, status, source name, target and trending dates, throughput and lead vary;
   * the JQL source is built from the id.
   */
  private fun item(
    no: Long, name: String, lead: String?, source: String, status: DeliveryWorkflowItem,
    throughput: Double?, target: Long, trending: Long?
  ) = DeliveryViewItem(
    no, name, status, JqlIssueSourceConfig("key = A-$no"), source, null, null, Instant.ofEpochSecond(target),
    trending?.let { Instant.ofEpochSecond(it) }, throughput, null, lead, null, PermissionLevel.VIEW
  )

  /**
   * Each item is absent in one field, so each sort shows where absent values go: trending on 2,
   * throughput on 1, lead on 2.
   */
  private val items = listOf(
    item(1, "Beta", "bob", "Roadmap", DeliveryWorkflow.PLANNING, null, 1, 2),
    item(2, "alpha", null, "jql", DeliveryWorkflow.DONE, 1.0, 3, null),
    item(3, "Gamma", "zoe", "Backlog", DeliveryWorkflow.BACKLOG, 2.0, 2, 1)
  )

  private fun order(sortBy: String?, sortOrder: String? = null) = items.sorted(sortBy, sortOrder, users).map { it.deliveryId }

  @Test
  fun `deliveries sort by each field, texts ignoring case and absent values first, and by name otherwise`() {
    // alpha, Beta, Gamma; comparing with case would put lowercase alpha last.
    assertEquals(listOf(2L, 1L, 3L), order("name"))
    // Item 2 has no lead and comes first, then zoe shown as "Abby", then bob shown as "Bob", so
    // the sort uses display names, not logins.
    assertEquals(listOf(2L, 3L, 1L), order("lead"))
    assertEquals(listOf(3L, 2L, 1L), order("issueSource"))
    // Backlog (3), Planning (1), Done (2): statuses follow the workflow order, not their names.
    assertEquals(listOf(3L, 1L, 2L), order("statusId"))
    // null, 1.0, 2.0 gives items 1, 2, 3.
    assertEquals(listOf(1L, 2L, 3L), order("cumulativeThroughput"))
    assertEquals(listOf(1L, 3L, 2L), order("targetDate"))
    // Item 2 has no trending date and leads; item 3's second 1 comes before item 1's second 2.
    assertEquals(listOf(2L, 3L, 1L), order("trendingDate"))
    assertEquals(listOf(2L, 1L, 3L), order(null))
  }

  @Test
  fun `an order starting with desc in any case reverses every field`() {
    assertEquals(listOf(3L, 1L, 2L), order("name", "DESC"))
    // Reversed, the item without a lead moves to the end: Bob, Abby, then item 2.
    assertEquals(listOf(1L, 3L, 2L), order("lead", "desc"))
    assertEquals(listOf(1L, 2L, 3L), order("issueSource", "desc"))
    assertEquals(listOf(2L, 1L, 3L), order("statusId", "desc"))
    assertEquals(listOf(3L, 2L, 1L), order("cumulativeThroughput", "desc"))
    assertEquals(listOf(2L, 3L, 1L), order("targetDate", "desc"))
    assertEquals(listOf(1L, 3L, 2L), order("trendingDate", "desc"))
    // With no field given, the order reverses the name order.
    assertEquals(listOf(3L, 1L, 2L), order(null, "desc"))
  }

  @Test
  fun `teams sort by name ignoring case, and by id for any other field`() {
    val teams = listOf(Team(2, "beta", JqlIssueSourceConfig("project = B")), Team(3, "Alpha", JqlIssueSourceConfig("project = A")),
      Team(1, "Gamma", JqlIssueSourceConfig("project = C")))
    fun order(sortBy: String?, sortOrder: String?) = teams.sorted(sortBy, sortOrder).map { it.id }
    // Alpha (3), beta (2), Gamma (1).
    assertEquals(listOf(3L, 2L, 1L), order("name", null))
    assertEquals(listOf(1L, 2L, 3L), order("name", "DESCENDING"))
    // A null field sorts by id, and "up", not starting with desc, keeps it ascending.
    assertEquals(listOf(1L, 2L, 3L), order(null, "up"))
    // "deliveries" is not a team field, so teams fall back to the id order, reversed here.
    assertEquals(listOf(3L, 2L, 1L), order("deliveries", "desc"))
  }
}
