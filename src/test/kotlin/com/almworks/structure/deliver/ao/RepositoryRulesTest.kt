/*
 * Checks the database layer directly. An in-memory Active Objects instance is wrapped by
 * DeliverAODatabaseProvider, and DeliveryRepository and CfdSimulationRepository share its
 * aoHelper. Each test saves domain objects, reads them back and compares them as lists of fields.
 * Raw AO rows are then edited through aoHelper and AOHelper.save to plant values the repositories
 * would not write themselves, and the test checks how the repositories read them.
 */
package com.almworks.structure.deliver.ao

import com.almworks.jira.structure.api.permissions.PermissionSubject
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.AOLock
import com.almworks.structure.cortex.domain.CfdDeliveryParams
import com.almworks.structure.cortex.domain.CfdSimulation
import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.DeliveryWorkflow.BACKLOG
import com.almworks.structure.cortex.domain.DeliveryWorkflow.DONE
import com.almworks.structure.cortex.domain.DeliveryWorkflow.PLANNING
import com.almworks.structure.cortex.domain.IssueSourceConfig
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.SimulationStatus
import com.almworks.structure.cortex.domain.StructureIssueSourceConfig
import com.almworks.structure.cortex.system.MissingException
import com.almworks.structure.deliver.lifecycle.DeliverAOInitializer
import com.atlassian.activeobjects.standin.StandInActiveObjects
import com.atlassian.plugin.standin.StandInPluginAccessor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.Instant

/** Each repository over the in-memory Active Objects: what is saved, inserted or updated, reads back the same. */
class RepositoryRulesTest {
  /**
   * JUnit Jupiter creates a new test instance for each test method by default, so each test starts
   * with empty tables.
   */
  private val ao = StandInActiveObjects()
  /**
   * The provider is built only for its aoHelper; the initializer is given the same ao, so both
   * repositories see the same tables.
   */
  private val aoHelper = DeliverAODatabaseProvider(DeliverAOInitializer(ao), ao, AOLock(), StandInPluginAccessor()).aoHelper

  /**
   * Reduces an issue source to a tagged string, so two configs compare equal when their kind and
   * their structure id or query match.
   */
  private fun source(it: IssueSourceConfig) = if (it is StructureIssueSourceConfig) "structure ${it.structureId}" else "jql ${(it as JqlIssueSourceConfig).jql}"

  /**
   * The compared view of a delivery: every persisted field, with the issue source flattened by
   * source().
   */
  private fun fields(d: Delivery) = listOf(d.id, d.name, source(d.issueSource), d.status, d.cfdParams, d.dateDelivered, d.leadKey, d.owner)

  @Test
  fun `a delivery reads back as inserted and as updated, is found by status, and is missing once deleted`() {
    val repository = DeliveryRepository(aoHelper)
    // The team map holds one full entry and one ignore-only entry, so both shapes must survive the
    // round trip.
    val params = CfdDeliveryParams(Instant.ofEpochMilli(1_800_000_000_123), 42,
      mapOf(7L to CfdTeamParams(2.5, 3, 4, null), 8L to CfdTeamParams(ignore = true)), 10, Instant.ofEpochMilli(1_700_000_000_000))
    val release = Delivery(null, "Release", StructureIssueSourceConfig(1), PLANNING, params, null, "bob",
      PermissionSubject.fromEncodedString("user:bob"))
    // The second delivery differs from the first in every respect: a JQL source, BACKLOG, no team
    // params, no chart start, no lead and the Anyone owner.
    val other = Delivery(null, "Other", JqlIssueSourceConfig("project = A"), BACKLOG,
      params.copy(teamParams = emptyMap(), chartStartDate = null), null, null, PermissionSubject.Anyone())
    repository.save(release)
    repository.save(other)
    // save() assigns the new id back onto the passed object; the !! relies on that.
    val id = release.id!!
    assertEquals(fields(release), fields(repository[id]))
    // An update is a save with the existing id; it changes the name, source kind, status and
    // owner, and adds a delivery date.
    val done = Delivery(id, "Release 1", JqlIssueSourceConfig("project = B"), DONE, params.copy(teamParams = emptyMap()),
      Instant.ofEpochMilli(1_750_000_000_000), null, PermissionSubject.fromEncodedString("group:devs"))
    repository.save(done)
    assertEquals(fields(done), fields(repository[id]))
    // Updating one row must leave the other untouched.
    assertEquals(fields(other), fields(repository[other.id!!]))
    assertEquals(listOf(other.id), repository.findByStatus(BACKLOG).map { it.id })
    assertEquals(setOf(id, other.id), repository.findByStatuses(listOf(DONE, BACKLOG)).map { it.id }.toSet())
    // No delivery is left in PLANNING after the update, so the query answers an empty list rather
    // than null.
    assertEquals(emptyList<Delivery>(), repository.findByStatuses(listOf(PLANNING)))
    // an owner that does not decode reads as anyone
    AOHelper.save(aoHelper.get(DeliveryAO::class.java, id).also { it.owner = "nobody" })
    assertEquals(PermissionSubject.Anyone(), repository[id].owner)
    repository.delete(id)
    // After delete, list() holds only the other delivery.
    assertEquals(listOf(other.id), repository.list().map { it.id })
    // Reading a deleted id throws MissingException, and its message names the AO class and the id.
    assertEquals("DeliveryAO (#$id) not found", assertThrows<MissingException> { repository[id] }.message)
  }

  @Test
  fun `a simulation run keeps its status as a fixed code, reads back as saved and is found by its delivery`() {
    val repository = CfdSimulationRepository(aoHelper)
    fun fields(s: CfdSimulation) = listOf(s.id, s.deliveryId, s.status, s.userKey, s.started, s.finished, s.loadDuration,
      s.duration, s.source, s.teamsCount, s.teamsIssueCount, s.deliveryIssueCount)
    // One run per SimulationStatus value, in declaration order; run i gets delivery 100 + i and
    // numbers derived from i, so run 2 has delivery 102, teamsCount 2, teamsIssueCount 4 and
    // deliveryIssueCount 6.
    val runs = SimulationStatus.values().mapIndexed { i, status ->
      CfdSimulation(null, 100L + i, status, "user$i", Instant.ofEpochMilli(1000L + i), Instant.ofEpochMilli(2000L + i),
        10L + i, 20L + i, "JQL {key = A-$i}", i, 2 * i, 3 * i).also(repository::save)
    }
    // Reads the raw AO rows: statuses are stored as codes 0 to 3 in the enum's declaration order,
    // so adding or reordering statuses changes the stored codes.
    assertEquals(listOf(0, 1, 2, 3), runs.map { aoHelper.get(CfdSimulationAO::class.java, it.id).status })
    // Each delivery id has exactly one run here, so findByDeliveryId must return that run.
    assertEquals(runs.map(::fields), runs.map { fields(repository.findByDeliveryId(it.deliveryId)!!) })
    // Re-saving run 2's id with only the required fields reads back equal to the new object, so
    // fields left out are not kept from the old row.
    val rerun = CfdSimulation(runs[2].id, 102, SimulationStatus.NEW).also(repository::save)
    assertEquals(fields(rerun), fields(repository[rerun.id!!]))
    // Deleting by delivery id 101 removes run 1 only; the others remain in the order asserted.
    repository.deleteByDeliveryId(101)
    assertNull(repository.findByDeliveryId(101))
    assertEquals(listOf(100L, 102L, 103L), repository.list().map { it.deliveryId })
    // a stored code outside 0 to 3 cannot be read
    AOHelper.save(aoHelper.get(CfdSimulationAO::class.java, runs[0].id).also { it.status = 7 })
    // The bad code fails with IllegalArgumentException when the row is read; it does not fall back
    // to a default status.
    assertThrows<IllegalArgumentException> { repository.findByDeliveryId(100) }
  }
}
