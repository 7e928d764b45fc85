/*
 * Pins down the forecasting rules with small hand-built models and story lists. The rules covered
 * are how the planning and tracking strategies predict remaining stories and throughput, how the
 * completion simulator caps, skips or fails teams, and how team history is learned from completed
 * stories once anomalies and outlier gaps are removed. Date normalization and the grace-period
 * status light are covered too. Every rule that warns appends CfdMessage entries to a list the
 * caller passes in. Each check therefore asserts both the returned numbers and the exact codes and
 * arguments left in that list.
 */
package com.almworks.structure.cortex

import com.almworks.structure.cortex.domain.CfdChart
import com.almworks.structure.cortex.domain.CfdDeliveryParams
import com.almworks.structure.cortex.domain.CfdDeliveryScope
import com.almworks.structure.cortex.domain.CfdMessage
import com.almworks.structure.cortex.domain.CfdMessageCode
import com.almworks.structure.cortex.domain.CfdMessageSeverity
import com.almworks.structure.cortex.domain.CfdResult
import com.almworks.structure.cortex.domain.CfdStatus
import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.domain.IssueState
import com.almworks.structure.cortex.domain.IssueState.DONE
import com.almworks.structure.cortex.domain.IssueState.IN_PROGRESS
import com.almworks.structure.cortex.domain.IssueState.TODO
import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.simulate.CompletionSimulator
import com.almworks.structure.cortex.simulate.DistributionCreator
import com.almworks.structure.cortex.simulate.IntervalEvaluator
import com.almworks.structure.cortex.simulate.SimulatedDate
import com.almworks.structure.cortex.simulate.SimulationStrategy.Companion.PLANNING
import com.almworks.structure.cortex.simulate.SimulationStrategy.Companion.TRACKING
import com.almworks.structure.cortex.simulate.StatusLight
import com.almworks.structure.cortex.simulate.TeamCompletionSimulator
import com.almworks.structure.cortex.simulate.TeamHistoryModel
import com.almworks.structure.cortex.simulate.TeamPerStoryCompletionSimulator
import com.almworks.structure.cortex.simulate.TeamScopeModel
import com.almworks.structure.cortex.simulate.computeAveragePerEpic
import com.almworks.structure.cortex.simulate.computeTeamThroughputFromFinishDateDiff
import com.almworks.structure.cortex.simulate.extractTeamHistoryMetrics
import com.almworks.structure.cortex.simulate.filterAnomalies
import com.almworks.structure.cortex.simulate.findAnomalies
import com.almworks.structure.cortex.simulate.fromWeeklyThroughput
import com.almworks.structure.cortex.simulate.getGraceTargetDate
import com.almworks.structure.cortex.simulate.getStatusLight
import com.almworks.structure.cortex.simulate.getWeeklyThroughput
import com.almworks.structure.cortex.simulate.median
import com.almworks.structure.cortex.util.isStoryConsistent
import com.almworks.structure.cortex.util.normalizeDates
import org.apache.commons.math3.distribution.EnumeratedIntegerDistribution
import org.apache.commons.math3.distribution.GeometricDistribution
import org.apache.commons.math3.random.Well19937c
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Instant

class SimulationRulesTest {
  /**
   * One day in milliseconds (24 × 3600 × 1000). The recording evaluator returns this as its only
   * interval, and the trained throughput comes back as 86,400, so intervals in milliseconds end up
   * as seconds per story.
   */
  private val day = 86_400_000L
  /**
   * Reduces collected messages to their codes, so a check can compare only which warnings were
   * raised.
   */
  private fun codes(messages: List<CfdMessage>) = messages.map { it.code }

  @Test
  fun `planning may drop existing epics and use the planned throughput, tracking never does`() {
    // A throughput of 1000 and an average of 8 stories per epic. An epic holding n stories is
    // predicted to need 8 − n more.
    val history = TeamHistoryModel(1000.0, 8)
    // Three epics holding 1, 3 and 6 stories, which need 7, 5 and 2 more to reach the average of
    // 8.
    val scope = TeamScopeModel(3, 10, 0, 10, listOf(1, 3, 6))
    val twoEpics = CfdTeamParams(epicsPlan = 2)
    // planning predicts only the two least filled epics: 7 + 5; tracking fills all three: 7 + 5 + 2
    assertEquals(12, PLANNING.getPredictedStories(history, scope, twoEpics))
    assertEquals(14, TRACKING.getPredictedStories(history, scope, twoEpics))
    // With no epics planned, planning predicts nothing, even though the scope already has three
    // epics.
    assertEquals(0, PLANNING.getPredictedStories(history, scope, CfdTeamParams(epicsPlan = 0)))
    // existing [2, 5] filled to the planned average 4 plus one more epic: 2 + 0 + 4
    val planned = CfdTeamParams(epicsPlan = 3, averagePerEpicPlan = 4)
    assertEquals(6, TRACKING.getPredictedStories(history, TeamScopeModel(2, 7, 0, 7, listOf(2, 5)), planned))
    // the average is never below 1
    assertEquals(1, TRACKING.getPredictedStories(TeamHistoryModel(null, 0), TeamScopeModel(1, 0, 0, 0, listOf(0)), null))

    // A team with no stories and no epic list takes part only when its params plan epics.
    val idle = TeamScopeModel(0, 0, 0, 0, null)
    assertFalse(TRACKING.isParticipatingTeam(history, idle, null))
    assertTrue(TRACKING.isParticipatingTeam(history, idle, CfdTeamParams(epicsPlan = 1)))

    val weekly7 = CfdTeamParams(weeklyThroughputPlan = 7.0)
    // A planned 7 stories a week becomes 604,800 / 7 = 86,400 seconds per story, and planning uses
    // it in place of the history's 1000.
    assertEquals(86_400.0, PLANNING.getThroughput(history, weekly7)!!, 1e-9)
    // A planned rate of 0.09 a week is not taken, and the history's throughput of 1000 is used
    // instead.
    assertEquals(1000.0, PLANNING.getThroughput(history, CfdTeamParams(weeklyThroughputPlan = 0.09)))
    // Tracking keeps the history's throughput whatever the plan says.
    assertEquals(1000.0, TRACKING.getThroughput(history, weekly7))
  }

  /**
   * Builds a delivery scope for the given team ids and per-team params, at the fixed NOW, with no
   * other content.
   */
  private fun scopeOf(teams: Set<Long>, teamParams: Map<Long, CfdTeamParams> = emptyMap()) =
    CfdDeliveryScope(delivery(teamParams = teamParams), emptyList(), emptyList(), teams, NOW)

  /**
   * A team with the given number of stories, all still open, and no epic breakdown.
   */
  private fun open(stories: Int) = TeamScopeModel(0, stories, 0, stories, null)

  @Test
  fun `story counts are capped at 3000 and at what fits into five years, with a warning`() {
    val messages = mutableListOf<CfdMessage>()
    // Teams 1 and 3 finish one story per 86,400 seconds, so five years of 365 days hold 1825
    // stories. Team 2 finishes one per second, so only the absolute cap of 3000 limits it.
    val results = CompletionSimulator(fixedDraws(10), 3).simulateCompletion(
      scopeOf(setOf(1, 2, 3)),
      mapOf(1L to TeamHistoryModel(86_400.0, 1), 2L to TeamHistoryModel(1.0, 1), 3L to TeamHistoryModel(86_400.0, 1)),
      mapOf(1L to open(2000), 2L to open(3500), 3L to open(1825)),
      messages, TRACKING
    )
    // Team 1 is cut from 2000 to 1825 by the five-year limit, team 2 from 3500 to 3000 by the hard
    // cap, and team 3 already fits exactly.
    assertEquals(mapOf(1L to 1825, 2L to 3000, 3L to 1825), results.mapValues { it.value.completionIntervals!!.size })
    assertTrue(results.values.all { !it.error && it.totalDurationDeviation == 0 })
    // Only the teams that were actually cut get PREDICTION_OVERFLOW, with the requested count as
    // arg1 and the capped count as arg2. Team 3, at exactly 1825, gets no warning.
    assertEquals(
      listOf(Triple(1L, "2000", "1825"), Triple(2L, "3500", "3000")),
      messages.filter { it.code == CfdMessageCode.PREDICTION_OVERFLOW }.map { Triple(it.teamId, it.arg1, it.arg2) }
    )
  }

  @Test
  fun `a team without throughput or whose draw fails is failed, ignored or finished teams are not simulated`() {
    // The draw factory throws only for a mean of 13, which is team 2's throughput. Every other
    // mean gets a distribution whose single value, 10, has probability 1.
    val failingDraws = object : DistributionCreator {
      override fun create(mean: Double) =
        if (mean == 13.0) throw IllegalStateException("draw fails") else EnumeratedIntegerDistribution(intArrayOf(10))
    }
    val messages = mutableListOf<CfdMessage>()
    // Team 1 has no history, team 2's draw fails, team 3 is marked ignore, team 4 has nothing left
    // to do, and team 5 has neither history nor scope model.
    val results = CompletionSimulator(failingDraws, 3).simulateCompletion(
      scopeOf(setOf(1, 2, 3, 4, 5), mapOf(3L to CfdTeamParams(ignore = true))),
      mapOf(2L to TeamHistoryModel(13.0, 1), 3L to TeamHistoryModel(10.0, 1), 4L to TeamHistoryModel(10.0, 1)),
      mapOf(1L to open(4), 2L to open(4), 3L to open(4), 4L to TeamScopeModel(1, 5, 1, 0, null)),
      messages, TRACKING
    )
    // Collapses a team's result to its error flag, ignore flag and completion intervals.
    fun summary(id: Long) = results.getValue(id).let { Triple(it.error, it.ignore, it.completionIntervals) }
    assertEquals(Triple(true, false, null), summary(1))
    assertEquals(Triple(true, false, null), summary(2))
    // An ignored team is neither an error nor simulated, and it predicts zero stories.
    assertEquals(Triple(false, true, null), summary(3))
    assertEquals(0, results.getValue(3).predictedStories)
    // A team with nothing left gets an empty interval list rather than null, and is not an error.
    assertEquals(Triple(false, false, emptyList<Int>()), summary(4))
    // no scope model: zero counts, failed for lack of throughput
    assertEquals(Triple(true, false, null), summary(5))
    assertEquals(0, results.getValue(5).existingStories)
    // Only team 1 gets NO_TEAM_THROUGHPUT. Team 2 has a throughput, so its failure comes from the
    // draw, and team 5 fails without this message.
    assertEquals(listOf(1L), messages.filter { it.code == CfdMessageCode.NO_TEAM_THROUGHPUT }.map { it.teamId })
  }

  @Test
  fun `runs on parallel threads share one seeded generator without corrupting its draws`() {
    // Every call builds a fresh geometric distribution (p = 0.2) on its own Well19937c generator
    // seeded with 7, so both simulations start from the same sequence of values.
    fun draws() = GeometricDistribution(Well19937c(7), 0.2)
    // Sums and means do not depend on which thread consumed which draw. They match only if each
    // run reads the seeded sequence intact, with no value lost or repeated by concurrent access.
    val dates = List(2) { TeamCompletionSimulator(draws()).simulate(Instant.EPOCH, 50, 20_000) }
    assertEquals(dates[0].mean, dates[1].mean)
    val perStory = List(2) { TeamPerStoryCompletionSimulator(draws()).simulate(50, 20_000) }
    assertEquals(perStory[0].first.sum() to perStory[0].second, perStory[1].first.sum() to perStory[1].second)
  }

  @Test
  fun `the average per epic skips empty epics and, from 8 epics on, epics far above the median`() {
    // Builds epics with ids 0, 1, … for team 1, one per count, in the given order.
    fun average(vararg counts: Int, messages: MutableList<CfdMessage> = mutableListOf()) =
      computeAveragePerEpic(1, counts.mapIndexed { i, c -> epic(i.toLong(), 1, c) }, messages)
    val messages = mutableListOf<CfdMessage>()
    // Sorted counts 3,4,5,5,5,6,7,20 have a median of 5, and the epic with 20 is dropped as far
    // above it. The remaining 35 / 7 gives 5.
    assertEquals(5, average(3, 4, 5, 5, 5, 6, 7, 20, messages = messages))
    // The dropped epic is named by its friendly id, with its story count as the second argument.
    assertEquals(listOf(Triple(CfdMessageCode.OVERLOADED_EPIC, "E-7", "20")), messages.map { Triple(it.code, it.arg1, it.arg2) })
    assertEquals(CfdMessageSeverity.INFO, messages.single().severity)
    // 7 epics are too few to judge: 50 / 7
    assertEquals(7, average(3, 4, 5, 5, 6, 7, 20))
    // a deviation of 0 counts as 1, so 9 stays; 44 / 8 = 5.5 rounds up
    assertEquals(6, average(5, 5, 5, 5, 5, 5, 5, 9))
    // The two empty epics are skipped, so 6 / 2 = 3.
    assertEquals(3, average(0, 0, 2, 4))
    // When every epic is empty, there is no average at all.
    assertNull(average(0, 0))
  }

  @Test
  fun `median takes the middle value, or the mean of the two middle ones`() {
    assertEquals(5.0, median(doubleArrayOf(9.0, 3.0, 5.0)))
    // Sorted 1, 3, 5, 9 has middle values 3 and 5, and their mean is 4.
    assertEquals(4.0, median(doubleArrayOf(9.0, 5.0, 1.0, 3.0)))
  }

  @Test
  fun `a day far above its neighbours is an anomaly, and only one of its stories is kept`() {
    // Sixteen days with one completion each, except day 10 with 20. With the 2.0 and 8 used here,
    // only that day stands out.
    val counts = IntArray(16) { 1 }.also { it[10] = 20 }
    assertEquals(listOf(10 to 20), findAnomalies(counts, 2.0, 8).map { it.index to it.data })
    // A flat series yields no anomaly, and neither does a single day with no neighbours.
    assertEquals(emptyList<Any>(), findAnomalies(IntArray(8) { 3 }, 2.0, 8))
    assertEquals(emptyList<Any>(), findAnomalies(intArrayOf(4), 2.0, 8))

    val start = Instant.parse("2024-01-01T10:00:00Z")
    var id = 0L
    // One story per day, except 20 stories all completed at the same instant on day 10. Ids run
    // upward in completion order.
    val stories = (0 until 16).flatMap { d ->
      List(if (d == 10) 20 else 1) { story(++id, 1, DONE, completed = start.plus(days(d.toLong()))) }
    }
    val messages = mutableListOf<CfdMessage>()
    // The 19 extra stories of day 10 are removed, leaving 15 + 1 = 16.
    val kept = filterAnomalies(1, stories, messages)
    assertEquals(16, kept.size)
    // The surviving story is the first one of day 10, and it keeps its place in completion order.
    assertEquals(stories.first { it.whenCompleted == start.plus(days(10)) }, kept.elementAt(10))
    // ABNORMAL_WORK reports the day's original count of 20 as its second argument.
    assertEquals(listOf(CfdMessageCode.ABNORMAL_WORK to "20"), messages.map { it.code to it.arg2 })
  }

  @Test
  fun `throughput is the mean gap between completions after dropping gaps beyond 3 deviations`() {
    val start = Instant.parse("2024-01-01T10:00:00Z")
    // Completions on days 0 to 19 and then day 49 give nineteen 1-day gaps and one 30-day gap. The
    // mean gap is 2.45 days with a deviation near 6.3, so the 30-day gap lies beyond 3 deviations
    // and is dropped.
    val completions = (0L..19L) + 49L
    // After the drop, the mean gap is exactly one day, which is 86,400 seconds.
    val team1 = completions.mapIndexed { i, d -> story(i.toLong(), 1, DONE, completed = start.plus(days(d))) }
    // A team with a single completion has no gap to measure. It gets no throughput and an
    // INSUFFICIENT_TEAM_STORIES message.
    val team2 = listOf(story(100, 2, DONE, completed = start))
    val messages = mutableListOf<CfdMessage>()
    val averages = computeTeamThroughputFromFinishDateDiff(team1 + team2, messages, IntervalEvaluator.FINISH_DATE_DIFF)
    assertEquals(86_400.0, averages[1L]!!, 1e-6)
    assertNull(averages[2L])
    assertEquals(listOf(CfdMessageCode.INSUFFICIENT_TEAM_STORIES to 2L), messages.map { it.code to it.teamId })

    // 604,800 seconds a week / 86,400 gives 7 stories a week, and the reverse holds too. A missing
    // or zero rate maps to 0 instead of dividing by zero.
    assertEquals(7.0, getWeeklyThroughput(86_400.0), 1e-9)
    assertEquals(86_400.0, fromWeeklyThroughput(7.0), 1e-9)
    assertEquals(0.0, getWeeklyThroughput(null))
    assertEquals(0.0, fromWeeklyThroughput(0.0))
  }

  @Test
  fun `training takes done stories of a team completed after the cut-off day and before now`() {
    val seen = mutableListOf<String>()
    // Records, in order, the friendly ids of the stories chosen for training, and always answers
    // one interval of a day.
    val recording = object : IntervalEvaluator() {
      override fun computeIntervals(sortedStories: List<Story>): List<Long> {
        seen += sortedStories.map { it.friendlyId }
        return listOf(day)
      }
    }
    // 30 days before this now is 2024-02-14, and 2024 has a 29-day February. Only completions
    // after that day's first instant and strictly before now are kept.
    val now = Instant.parse("2024-03-15T15:00:00Z")
    fun done(id: Long, completed: String, team: Long = 1, workDone: Boolean = true) =
      story(id, team, DONE, completed = Instant.parse(completed), workDone = workDone)
    // Story 1 falls before the cut-off and story 2 exactly on it. Story 5 completes at now, story
    // 6 has no work done, story 7 belongs to team 0, and story 8 is inconsistent.
    val stories = listOf(
      done(1, "2024-02-13T23:00:00Z"),
      done(2, "2024-02-14T00:00:00Z"),
      done(3, "2024-02-14T01:00:00Z"),
      done(4, "2024-03-15T14:00:00Z"),
      done(5, "2024-03-15T15:00:00Z"),
      done(6, "2024-03-01T00:00:00Z", workDone = false),
      done(7, "2024-03-01T00:00:00Z", team = 0),
      story(8, 1, DONE, consistent = false)
    )
    val messages = mutableListOf<CfdMessage>()
    // The one epic belongs to team 2, so team 2 gets an average of 4 but no throughput. Team 1
    // gets a throughput but no average.
    val models = extractTeamHistoryMetrics(listOf(epic(1, 2, 4)), stories, 30, now, "scope", messages, recording)
    assertEquals(listOf("S-3", "S-4"), seen)
    assertEquals(86_400.0, models.getValue(1).throughput!!, 1e-6)
    assertNull(models.getValue(1).averagePerEpic)
    assertNull(models.getValue(2).throughput)
    assertEquals(4, models.getValue(2).averagePerEpic)
    // The inconsistent story is not used for training and is reported as BROKEN_STORIES.
    assertEquals(listOf(Triple(CfdMessageCode.BROKEN_STORIES, "1", "1")), messages.map { Triple(it.code, it.arg1, it.arg2) })

    seen.clear()
    // With 0 training days there is no cut-off, so stories 1 and 2 join. Story 5, completed at
    // now, and the excluded stories stay out.
    extractTeamHistoryMetrics(emptyList(), stories, 0, now, "scope", mutableListOf(), recording)
    assertEquals(listOf("S-1", "S-2", "S-3", "S-4"), seen)

    messages.clear()
    // With no stories, no team model is built and the whole scope is flagged as
    // INSUFFICIENT_SCOPE_STORIES.
    assertTrue(extractTeamHistoryMetrics(emptyList(), emptyList(), 30, now, "scope", messages, recording).isEmpty())
    assertEquals(listOf(CfdMessageCode.INSUFFICIENT_SCOPE_STORIES), codes(messages))
  }

  @Test
  fun `missing dates are filled from the others and appeared is never after started`() {
    // Arguments are appeared, started, completed, state and now. A start of 5 after a completion
    // of 3 is pulled back to 3, and the missing appeared date takes it as well.
    assertEquals(Triple(3L, 3L, 3L), normalizeDates(null, 5, 3, DONE, NOW))
    // A done story with no completion date takes its appeared date, 10, as the completion.
    assertEquals(Triple(10L, null, 10L), normalizeDates(10, null, null, DONE, NOW))
    // An appeared date of 10 after a start of 4 is pulled back to 4, and an in-progress story
    // keeps no completion date.
    assertEquals(Triple(4L, 4L, null), normalizeDates(10, 4, null, IN_PROGRESS, NOW))
    assertEquals(Triple(7L, 7L, null), normalizeDates(7, null, null, IN_PROGRESS, NOW))
    // A to-do story loses its start and completion dates, but its appeared date is still taken
    // from the start.
    assertEquals(Triple(5L, null, null), normalizeDates(null, 5, 9, TODO, NOW))
    // With no dates at all, the story is taken to appear at now.
    assertEquals(Triple(NOW.toEpochMilli(), null, null), normalizeDates(null, null, null, TODO, NOW))

    fun consistent(a: Long?, s: Long?, c: Long?, state: IssueState) = isStoryConsistent(a, s, c, state)
    assertTrue(consistent(1, null, null, TODO) && consistent(1, 2, null, IN_PROGRESS) && consistent(1, null, 3, DONE))
    assertFalse(consistent(null, 2, 3, TODO))
    assertFalse(consistent(1, null, 3, IN_PROGRESS))
    assertFalse(consistent(1, 2, null, DONE))
  }

  private val origin = Instant.parse("2024-01-01T00:00:00Z")

  /**
   * An OK result starting at origin with the given target. When a completion date is given, it
   * becomes the forecast date with a deviation of 0.
   */
  private fun resultDue(target: Instant, completion: Instant?) = CfdResult(
    CfdStatus.OK, CfdChart(emptyMap(), emptyList()), completion?.let { SimulatedDate(it.toEpochMilli(), 0) },
    emptyMap(), emptyMap(), origin, target, null, emptyList(), null
  )

  @Test
  fun `the grace period is a share of the whole days to the target, and the light turns red past it`() {
    // 40 whole days to the target at 25% gives 10 days of grace.
    val target = origin.plus(days(40))
    fun params(target: Instant) = CfdDeliveryParams(target, 0, emptyMap(), 25, null)
    assertEquals(target.plus(days(10)), getGraceTargetDate(origin, params(target)))
    // 39 days and 86,399 seconds count as 39 whole days, and 25% of that is 9.75, which gives 9
    // days.
    val almost40 = origin.plus(days(39)).plusSeconds(86_399)
    assertEquals(almost40.plus(days(9)), getGraceTargetDate(origin, params(almost40)))
    val past = origin.minus(days(5))
    // A target before the origin gets no grace and stays as it is.
    assertEquals(past, getGraceTargetDate(origin, params(past)))

    // Without a forecast date there is no light.
    assertNull(getStatusLight(resultDue(target, null), 25))
    assertEquals(StatusLight.GREEN, getStatusLight(resultDue(target, target.plus(days(10))), 25))
    // A forecast exactly at the end of grace is still green, and one millisecond later it is red.
    assertEquals(StatusLight.RED, getStatusLight(resultDue(target, target.plus(days(10)).plusMillis(1)), 25))
    // no span to the target: green only within the first day
    assertEquals(StatusLight.GREEN, getStatusLight(resultDue(origin, origin.plusSeconds(86_399)), 25))
    assertEquals(StatusLight.RED, getStatusLight(resultDue(origin, origin.plus(days(1))), 25))
  }
}
