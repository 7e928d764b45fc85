/*
 * Checks how DeliverySimulator combines per-team results into a delivery's status and completion.
 * Every run uses the shared issue set, fixed draws of 3600 seconds and NOW. A test varies only the
 * delivery's workflow status and the params of team 2, while team 1, with six finished stories,
 * can always be simulated.
 */
package com.almworks.structure.cortex

import com.almworks.structure.cortex.domain.CfdMessage
import com.almworks.structure.cortex.domain.CfdStatus
import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.domain.DeliveryWorkflowItem
import com.almworks.structure.cortex.domain.IssueSet
import com.almworks.structure.cortex.domain.IssueState.DONE
import com.almworks.structure.cortex.domain.IssueState.TODO
import com.almworks.structure.cortex.simulate.DeliverySimulator
import com.almworks.structure.cortex.simulate.SimulatedDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeliverySimulatorTest {
  // team 1 finished a story a day for six days and has two open; team 2 has one open story and no history
  private val issues = IssueSet(
    emptyList(),
    (1L..6L).map { story(it, 1, DONE, appeared = NOW.minus(days(20)), completed = NOW.minus(days(it))) } +
      listOf(
        story(7, 1, TODO, appeared = NOW.minus(days(3))),
        story(8, 1, TODO, appeared = NOW.minus(days(3))),
        story(9, 2, TODO, appeared = NOW.minus(days(3)))
      )
  )

  /**
   * Team 2's params go into the delivery only when given. Names come out as "Team <id>", and the
   * messages list is not inspected.
   */
  private fun simulate(status: DeliveryWorkflowItem, team2: CfdTeamParams? = null, issueSet: IssueSet = issues) =
    DeliverySimulator(3, { "Team $it" }, { null }, NOW, distributionCreator = fixedDraws(3600))
      .simulate(delivery(status, listOfNotNull(team2?.let { 2L to it }).toMap()), issueSet, mutableListOf<CfdMessage>())

  // team 1's two stories are simulated one hour apart
  private val team1Done = SimulatedDate(NOW.plusSeconds(7200).toEpochMilli(), 0)

  @Test
  fun `one team that cannot be simulated makes the delivery incomplete, without a completion date`() {
    // Team 1 finishes its two open stories at one hour each, so at NOW plus 7200 seconds. Team 2
    // has no finished story and no plan, so it is INSUFFICIENT_DATA, and that alone makes the
    // delivery INCOMPLETE with no completion.
    val result = simulate(DeliveryWorkflow.IN_PROGRESS)
    assertEquals(CfdStatus.INCOMPLETE, result.status)
    assertNull(result.completion)
    val team1 = result.teamResults.getValue(1)
    val team2 = result.teamResults.getValue(2)
    assertEquals(CfdStatus.OK to team1Done, team1.status to team1.completion)
    assertEquals(CfdStatus.INSUFFICIENT_DATA, team2.status)
    assertNull(team2.completion)
    assertEquals("Team 2", team2.name)
  }

  @Test
  fun `an ignored team does not hold the delivery back`() {
    // Ignoring team 2 leaves the delivery OK, with team 1's completion as the delivery's own.
    val result = simulate(DeliveryWorkflow.IN_PROGRESS, CfdTeamParams(ignore = true))
    assertEquals(CfdStatus.OK, result.status)
    assertEquals(team1Done, result.completion)
    val team2 = result.teamResults.getValue(2)
    assertEquals(CfdStatus.IGNORED, team2.status)
    assertTrue(team2.ignore)
    assertNull(team2.completion)
  }

  @Test
  fun `only a delivery in planning simulates a team from its planned throughput`() {
    // The same weekly plan of 7 leaves the delivery INCOMPLETE while in progress. Only PLANNING
    // uses it, reporting 7.0 as team 2's throughput.
    val weekly = CfdTeamParams(weeklyThroughputPlan = 7.0)
    assertEquals(CfdStatus.INCOMPLETE, simulate(DeliveryWorkflow.IN_PROGRESS, weekly).status)
    val planned = simulate(DeliveryWorkflow.PLANNING, weekly)
    assertEquals(CfdStatus.OK, planned.status)
    assertEquals(CfdStatus.OK, planned.teamResults.getValue(2).status)
    assertEquals(7.0, planned.teamResults.getValue(2).throughput!!, 1e-9)
  }

  @Test
  fun `a delivery without teams has insufficient data`() {
    // With no stories there are no teams, and the delivery is INSUFFICIENT_DATA rather than OK.
    val result = simulate(DeliveryWorkflow.IN_PROGRESS, issueSet = IssueSet(emptyList(), emptyList()))
    assertEquals(CfdStatus.INSUFFICIENT_DATA, result.status)
    assertTrue(result.teamResults.isEmpty())
    assertNull(result.completion)
  }
}
