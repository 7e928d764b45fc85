/*
 * Checks the flow-model functions behind the chart: how storyFlow turns a story into stage events,
 * and how DiffFlowModelBuilder and toFlowSeries turn events into running totals. It also covers
 * the three ways a series' lead is cut, when a flow counts as completed, how simulated completions
 * are added and how weekend times move. Times are epoch milliseconds, with UTC instants parsed
 * where calendar days matter.
 */
package com.almworks.structure.cortex

import com.almworks.structure.cortex.domain.IssueState.DONE
import com.almworks.structure.cortex.domain.IssueState.IN_PROGRESS
import com.almworks.structure.cortex.domain.IssueState.TODO
import com.almworks.structure.cortex.domain.StoryType
import com.almworks.structure.cortex.simulate.DiffFlowModelBuilder
import com.almworks.structure.cortex.simulate.FlowSeries
import com.almworks.structure.cortex.simulate.SeriesType
import com.almworks.structure.cortex.simulate.SeriesType.BUG_DONE
import com.almworks.structure.cortex.simulate.SeriesType.BUG_IN_PROGRESS
import com.almworks.structure.cortex.simulate.SeriesType.BUG_TODO
import com.almworks.structure.cortex.simulate.SeriesType.STORY_DONE
import com.almworks.structure.cortex.simulate.SeriesType.STORY_IN_PROGRESS
import com.almworks.structure.cortex.simulate.SeriesType.STORY_TODO
import com.almworks.structure.cortex.simulate.TeamSimulationResult
import com.almworks.structure.cortex.simulate.addSimulatedFlow
import com.almworks.structure.cortex.simulate.cutoffLeadBasedOnDate
import com.almworks.structure.cortex.simulate.cutoffLongLead
import com.almworks.structure.cortex.simulate.emptyFlow
import com.almworks.structure.cortex.simulate.isCompletedAt
import com.almworks.structure.cortex.simulate.skipWeekends
import com.almworks.structure.cortex.simulate.storyFlow
import com.almworks.structure.cortex.simulate.toFlowSeries
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Instant

class FlowModelTest {
  private fun at(ms: Long) = Instant.ofEpochMilli(ms)
  private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

  @Test
  fun `storyFlow fills missing stages just before the next one and drops a stage that is not before completion`() {
    // now is 5000, and the events are compared as a set, so their order does not matter.
    fun flow(state: com.almworks.structure.cortex.domain.IssueState, a: Long?, s: Long?, c: Long?, type: StoryType = StoryType.STORY) =
      storyFlow(story(1, 1, state, a?.let(::at), s?.let(::at), c?.let(::at), type), 5000).toSet()

    // Each missing stage is placed 1 ms before the next: completed 1000 gives in progress at 999
    // and to do at 998.
    assertEquals(setOf(STORY_DONE to 1000L, STORY_IN_PROGRESS to 999L, STORY_TODO to 998L), flow(DONE, null, null, 1000))
    // With no date at all, completion is taken from now, and a bug's events go to the BUG series.
    assertEquals(setOf(BUG_DONE to 5000L, BUG_IN_PROGRESS to 4999L, BUG_TODO to 4998L), flow(DONE, null, null, null, StoryType.BUG))
    // An in-progress story gets no DONE event, and its to-do event falls at 499.
    assertEquals(setOf(STORY_IN_PROGRESS to 500L, STORY_TODO to 499L), flow(IN_PROGRESS, null, 500, null))
    // an open story ignores its dates of later stages
    assertEquals(setOf(STORY_TODO to 5000L), flow(TODO, null, 300, 400))
    assertEquals(setOf(STORY_TODO to 100L), flow(TODO, 100, null, null))
    // Stages not before completion are dropped. With all three dates at 1000 only DONE remains,
    // and a start equal to completion drops in progress but keeps to do at 100.
    assertEquals(setOf(STORY_DONE to 1000L), flow(DONE, 1000, 1000, 1000))
    assertEquals(setOf(STORY_DONE to 1000L, STORY_TODO to 100L), flow(DONE, 100, 1000, 1000))
  }

  @Test
  fun `toFlowSeries merges the states by time into running totals`() {
    // Events added at 1, 3 and 2 come out sorted. A takes +2 at 1 and -1 at 3, giving 2, 2, 1, and
    // B, absent until 2, counts 0 at time 1.
    val model = with(DiffFlowModelBuilder<String>()) {
      addOneEvent(1, "A" to 2)
      addOneEvent(3, "A" to -1)
      addOneEvent(2, "B" to 1)
      build()
    }
    assertEquals(FlowSeries(listOf(1L, 2L, 3L), mapOf("A" to listOf(2, 2, 1), "B" to listOf(0, 1, 1))), toFlowSeries(model))
    assertEquals(FlowSeries<String>(emptyList(), emptyMap()), toFlowSeries(emptyFlow<String>()))
  }

  @Test
  fun `cutLead drops the points before the cutoff and starts with the state at the cutoff`() {
    val s = FlowSeries(listOf(10L, 20L, 30L), mapOf("A" to listOf(1, 2, 3), "B" to listOf(0, 5, 6)))
    // A cutoff of 25 falls between 20 and 30, so the new first point at 25 takes the values from
    // 20: A 2 and B 5.
    assertEquals(FlowSeries(listOf(25L, 30L), mapOf("A" to listOf(2, 3), "B" to listOf(5, 6))), s.cutLead(25))
    assertEquals(FlowSeries(listOf(20L, 30L), mapOf("A" to listOf(2, 3), "B" to listOf(5, 6))), s.cutLead(20))
    // A cutoff at the first point, or after the last, returns the same instance.
    assertSame(s, s.cutLead(10))
    assertSame(s, s.cutLead(31))
  }

  @Test
  fun `the chart starts at the start date's day, kept between the first point and today`() {
    // Now is 15:00 UTC, and the points are at 10:00 on three days, the last one after now.
    val now = Instant.parse("2024-03-13T15:00:00Z")
    val points = listOf("2024-03-01T10:00:00Z", "2024-03-05T10:00:00Z", "2024-03-20T10:00:00Z").map(::ms)
    val s = FlowSeries(points, mapOf("A" to listOf(1, 2, 3)))
    // No start date, or one before the first point, leaves the series as it is.
    assertSame(s, cutoffLeadBasedOnDate(s, null, now))
    assertSame(s, cutoffLeadBasedOnDate(s, Instant.parse("2024-02-01T10:00:00Z"), now))
    // A start between the first two points cuts at midnight UTC of its day, keeping the first
    // point's value of 1.
    assertEquals(
      FlowSeries(listOf(ms("2024-03-03T00:00:00Z")) + points.drop(1), mapOf("A" to listOf(1, 2, 3))),
      cutoffLeadBasedOnDate(s, Instant.parse("2024-03-03T18:00:00Z"), now)
    )
    // A start after now is clamped to midnight of now's day, which lies between the second and
    // third points, so it carries the value 2.
    assertEquals(
      FlowSeries(listOf(ms("2024-03-13T00:00:00Z"), points[2]), mapOf("A" to listOf(2, 3))),
      cutoffLeadBasedOnDate(s, Instant.parse("2024-04-01T00:00:00Z"), now)
    )
  }

  @Test
  fun `a long lead is cut 14 days before the first point holding a tenth of the items, unless under 10 items`() {
    val day = 86_400_000L
    val points = listOf(0L, 30 * day, 60 * day, 90 * day)
    // 50 items in the end: the first point with 5 is at day 60
    val s = FlowSeries(points, mapOf("TODO" to listOf(0, 1, 0, 0), "DONE" to listOf(0, 1, 20, 50)))
    assertEquals(
      FlowSeries(listOf(46 * day, 60 * day, 90 * day), mapOf("TODO" to listOf(1, 0, 0), "DONE" to listOf(1, 20, 50))),
      cutoffLongLead(s)
    )
    // This series ends with 9 items, under 10, so nothing is cut and the same instance is
    // returned.
    val small = FlowSeries(points, mapOf("DONE" to listOf(0, 0, 5, 9)))
    assertSame(small, cutoffLongLead(small))
  }

  @Test
  fun `a flow is completed when nothing is open from now on and done no longer grows`() {
    fun series(todo: List<Int>, done: List<Int>) =
      FlowSeries(listOf(1L, 2L, 3L).take(todo.size), mapOf(STORY_TODO to todo, BUG_DONE to done))
    // At time 2 nothing is open from then on and done stays at 1; at time 1 the to-do count is
    // still 1.
    assertTrue(isCompletedAt(series(listOf(1, 0, 0), listOf(0, 1, 1)), at(2)))
    assertFalse(isCompletedAt(series(listOf(1, 0, 0), listOf(0, 1, 1)), at(1)))
    // done still grows after now: simulated completions lie ahead
    assertFalse(isCompletedAt(series(listOf(1, 0, 0), listOf(0, 1, 2)), at(2)))
    // done may shrink (items left the scope)
    assertTrue(isCompletedAt(series(listOf(1, 0, 0), listOf(0, 2, 1)), at(2)))
    // nothing done, but items were there before: they all left the scope
    assertTrue(isCompletedAt(series(listOf(1, 0), listOf(0, 0)), at(2)))
    // A flow that never held items, or an empty one, is not completed.
    assertFalse(isCompletedAt(series(listOf(0, 0), listOf(0, 0)), at(2)))
    assertFalse(isCompletedAt(FlowSeries(emptyList(), emptyMap()), at(2)))
  }

  @Test
  fun `simulated completions close bugs before stories, to-do before in progress, off weekends, without carrying the shift`() {
    // Now is a Friday at 22:30 UTC. Team 1 has an open bug and a story in progress, team 2 has no
    // result, and team 1's three draws are one hour each.
    val friday = Instant.parse("2024-03-15T22:30:00Z")
    val flow = with(DiffFlowModelBuilder<SeriesType>()) {
      addOneEvent(ms("2024-03-10T00:00:00Z"), BUG_TODO to 1, STORY_IN_PROGRESS to 1)
      build()
    }
    val untouched = DiffFlowModelBuilder<SeriesType>().build()
    val result = TeamSimulationResult(
      listOf(3600, 3600, 3600), 0, null, 1.0, 1.0, 0, 0, 0, existingStories = 2, predictedStories = 1,
      storiesPerEpic = null, error = false, ignore = false
    )
    val out = addSimulatedFlow(mapOf(1L to flow, 2L to untouched), mapOf(1L to result), friday)
    // A team without a simulation result comes back as the same flow object.
    assertSame(untouched, out[2L])

    val monday9 = ms("2024-03-18T09:00:00Z")
    val data = out.getValue(1L).series.mapValues { it.value.data.toMap() }
    // The bug closes first, one hour after now, which is still Friday at 23:30.
    assertEquals(mapOf(ms("2024-03-15T23:30:00Z") to 1), data[BUG_DONE])
    // The next draws fall at Saturday 00:30 and 01:30, counted from the unshifted times. Both move
    // to Monday 9:00, so two stories complete together.
    assertEquals(mapOf(monday9 to 2), data[STORY_DONE])
    // To do gains a zero point at now and a story one minute later, then loses one at Monday 9:00.
    // In progress loses its story at the same time.
    assertEquals(mapOf(friday.toEpochMilli() to 0, friday.toEpochMilli() + 60_000 to 1, monday9 to -1), data[STORY_TODO])
    assertEquals(mapOf(ms("2024-03-10T00:00:00Z") to 1, monday9 to -1), data[STORY_IN_PROGRESS])
    // the given flow is left as it was
    assertEquals(setOf(BUG_TODO, STORY_IN_PROGRESS), flow.series.keys)
  }

  @Test
  fun `weekend times move to Monday 9 00 UTC and weekdays stay`() {
    // Saturday afternoon and late Sunday both move to the following Monday at 9:00. Monday 08:00
    // is a weekday time and stays, even though it is before 9:00.
    assertEquals(ms("2024-03-18T09:00:00Z"), skipWeekends(ms("2024-03-16T15:30:00Z")))
    assertEquals(ms("2024-03-18T09:00:00Z"), skipWeekends(ms("2024-03-17T23:00:00Z")))
    assertEquals(ms("2024-03-18T08:00:00Z"), skipWeekends(ms("2024-03-18T08:00:00Z")))
  }
}
