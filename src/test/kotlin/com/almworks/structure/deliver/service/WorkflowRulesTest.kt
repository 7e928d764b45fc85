/*
 * Builds a site with issue history relative to now and two teams' JQL scopes. It then drives one
 * delivery through changeStatus, checking which team plans each step commits into cfdParams, when
 * the delivery date is set and cleared, and which DeliveryUpdated messages reach a subscribed
 * listener. The host is started for each test and stopped after it.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.structure.cortex.domain.CfdStatus
import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.system.MessageAware
import com.almworks.structure.cortex.system.MessageHandler
import com.almworks.structure.deliver.example.DeliverHost
import com.almworks.structure.deliver.rest.dto.RestStructureReaderConfig
import com.atlassian.jira.standin.Site
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Duration
import java.time.Instant

/**
 * Listener subscribed to the host's message bus; it records the status id of every DeliveryUpdated
 * it receives.
 */
@MessageAware
class Updates {
  val seen = mutableListOf<Long>()

  /**
   * Handled immediately, so seen is already filled when a service call returns.
   */
  @MessageHandler(immediate = true)
  fun onUpdate(m: DeliveryUpdated) {
    seen += m.delivery.status.id!!
  }
}

/** changeStatus and the plans it commits, over a site whose history ends today. */
class WorkflowRulesTest {
  /**
   * Taken once, so every date on the site and the delivery's target are relative to the same
   * instant.
   */
  private val now = Instant.now()
  private fun ago(days: Long) = now.minus(Duration.ofDays(days)).toString()

  /**
   * Ids follow the order issues are added. Issues given an epic get type 10001 and the rest 10000,
   * matching the scope and estimation types of newDelivery's reader config. A resolved day also
   * sets a resolution and the resolved status.
   */
  private fun Site.issue(key: String, epic: String? = null, created: Long = 10, resolved: Long? = null): Site.IssueDef = Site.IssueDef().apply {
    id = 100L + issues.size
    this.key = key
    project = key.substringBefore('-')
    type = if (epic == null) "10000" else "10001"
    status = if (resolved == null) "1" else "10001"
    resolution = resolved?.let { "1" }
    this.epic = epic
    this.created = ago(created)
    this.resolved = resolved?.let(::ago)
  }.also { issues.add(it) }

  private fun node(key: String, vararg children: String): Site.ForestNode = Site.ForestNode().apply {
    issue = key
    this.children = children.map { Site.ForestNode().apply { issue = it } }
  }

  // team A finished epic A-1 (eight stories over six weeks) and has three stories open in A-2; B has open work only
  private val site: Site = rulesSite().apply {
    issue("A-1", created = 60, resolved = 4)
    // Stories A-11 to A-18 are all created 60 days ago and resolved 40, 35, 30, 25, 20, 15, 10 and
    // 5 days ago.
    val done = (1..8).map { issue("A-${it + 10}", "A-1", created = 60, resolved = 45L - 5 * it).key }
    issue("A-2")
    val open = (1..3).map { issue("A-${it + 20}", "A-2").key }
    issue("B-1"); issue("B-2", "B-1"); issue("B-3", "B-1")
    // Structure 10 is viewable by anyone and holds each epic with its stories as children.
    structures.add(Site.StructureDef().apply {
      id = 10; name = "Plan"; owner = "alice"
      permissions = mutableListOf(Site.PermissionDef().apply { subject = "anyone"; level = "VIEW" })
      forest = mutableListOf(node("A-1", *done.toTypedArray()), node("A-2", *open.toTypedArray()), node("B-1", "B-2", "B-3"))
    })
  }
  /**
   * start comes before signIn; stop runs after each test.
   */
  private val host = DeliverHost(site, 0).start().signIn("alice")
  private val updates = Updates().also { host.messageBus.subscribeListener(it) }

  @AfterEach
  fun stop() = host.stop()

  private fun spec(id: String) = RestAttributeSpec().apply { this.id = id; format = "time"; params = emptyMap() }

  /**
   * The team is named by its own JQL text.
   */
  private fun team(jql: String) = host.teamService.createTeam(TeamProps(jql, IssueSourceConfigProps.Jql(jql))).id!!

  /**
   * The default reader config is set before creating the delivery: appeared and work started both
   * read created, and completed reads resolved. The target date is 60 days ahead.
   */
  private fun newDelivery(): Long {
    host.configService.updateDefaultStructureReaderConfig(RestStructureReaderConfig.toProps(RestStructureReaderConfig(
      spec("created"), spec("created"), spec("resolved"), listOf("10000"), listOf("10001"), listOf("1"), null)))
    val target = now.plus(Duration.ofDays(60)).toEpochMilli()
    return host.deliveryService.createDelivery(
      DeliveryProps("Release", IssueSourceConfigProps.Structure(10), CfdDeliveryParamsProps(target, 42, 10, null), null)).id!!
  }

  private fun status(id: Long, to: Long): Delivery = host.deliveryService.changeStatus(id, to)

  @Test
  fun `planning to in progress keeps a team's own plan and fills only the missing ones from its simulated actuals`() {
    val b = team("project = B")
    val id = newDelivery()
    // Planning to in progress; as the second test shows, this step commits no plans.
    status(id, 2)
    // Gives team B its own throughput of 5.0 before the commit.
    host.deliveryService.updateTeamAdjustment(id, b, CfdTeamParamsProps(5.0, null, null, null))
    val simulated = host.simulationService.getCfd(id).teamResults.getValue(b)
    assertEquals(CfdStatus.OK, simulated.status)
    // The simulated actual differs from 5.0, so a committed 5.0 can only come from the team's own
    // plan.
    assertTrue(simulated.throughputActual != 5.0)
    // Moving to 3 commits B's plan, keeping its 5.0 and taking epics and stories per epic from the
    // simulated actuals.
    assertEquals(mapOf(b to CfdTeamParams(5.0, simulated.epicsActual!!, simulated.storiesPerEpic!!)), status(id, 3).cfdParams.teamParams)
  }

  @Test
  fun `leaving done clears the delivery date, other steps commit no plans, and the same status is neither saved nor told`() {
    team("project = A")
    val id = newDelivery()
    val none = emptyMap<Long, CfdTeamParams>()
    assertEquals(none, status(id, 2).cfdParams.teamParams)
    status(id, 3)
    // Clears the adjustments before reaching done; this also sends a DeliveryUpdated, the second 3
    // among the expected ids.
    host.deliveryService.clearTeamAdjustments(id)
    val done = status(id, 4)
    val stamp = done.dateDelivered!!.toEpochMilli()
    assertEquals(none, done.cfdParams.teamParams)
    val events = updates.seen.size
    // Waits so that saving again would change the millisecond stamp.
    Thread.sleep(5)
    assertEquals(stamp, status(id, 4).dateDelivered!!.toEpochMilli())
    // Repeating status 4 neither moves the delivery date nor sends a message.
    assertEquals(events, updates.seen.size)
    val reopened = status(id, 3)
    assertNull(reopened.dateDelivered)
    assertEquals(none, reopened.cfdParams.teamParams)
    // team A's simulation is OK here, so a commit on the next step would show
    assertEquals(CfdStatus.OK, host.simulationService.getCfd(id).teamResults.values.single().status)
    // Even with team A's simulation OK, stepping back from 3 to 2 commits nothing.
    assertEquals(none, status(id, 2).cfdParams.teamParams)
    // Steps 2, 3, the cleared adjustments at 3, then 4, 3 and 2: the repeated 4 is missing.
    assertEquals(listOf(2L, 3L, 3L, 4L, 3L, 2L), updates.seen)
  }
}
