package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.IssueState.*
import com.almworks.structure.cortex.domain.StoryType.*
import com.almworks.structure.cortex.simulate.SeriesType.*
import java.time.DayOfWeek.*
import java.time.Instant
import java.time.ZoneOffset.UTC
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit.*

fun addSimulatedFlow(teamFlows: Map<Long, DiffFlowModel<SeriesType>>, simulatedResult: Map<Long, TeamSimulationResult>, now: Instant): Map<Long, DiffFlowModel<SeriesType>> {
    return teamFlows.mapValues {
        // Teams without a simulation result keep their flow unchanged.
        val result = simulatedResult[it.key] ?: return@mapValues it.value
        val flow = it.value

        val existingFlow = flow.toFlowSeries()

        val todo = existingFlow.lastState ?: emptyMap()
        var bugsTodo = todo[BUG_TODO] ?: 0
        var bugsInProgress = todo[BUG_IN_PROGRESS] ?: 0
        var storiesTodo = todo[STORY_TODO] ?: 0
        var storiesInProgress = todo[STORY_IN_PROGRESS] ?: 0

        // The open items in the last recorded state must match the simulation's count of existing
        // stories.
        assert(bugsTodo + bugsInProgress + storiesTodo + storiesInProgress == result.existingStories) { "${it.key}: $bugsTodo + $bugsInProgress + $storiesTodo + $storiesInProgress != ${result.existingStories}" }
        if (result.completionIntervals != null)
            // The simulation never yields more completions than there are existing plus predicted
            // stories.
            assert(result.existingStories + result.predictedStories >= result.completionIntervals.size) { "${it.key}: ${result.existingStories} + ${result.predictedStories} != ${result.completionIntervals.size}" }

        val simulationStart = now.toEpochMilli()

        val r = DiffFlowModelBuilder(flow)

        // Predicted stories join To Do: a zero event at simulation start, then the full count one
        // minute later.
        storiesTodo += result.predictedStories
        if (result.predictedStories > 0) {
            r.addOneEvent(simulationStart, seriesType(STORY, TODO) to 0)
            r.addOneEvent(simulationStart + MINUTES.toMillis(1), seriesType(STORY, TODO) to result.predictedStories)
        }

        // t accumulates the raw intervals; only the emitted time is shifted off weekends, so a
        // weekend shift never carries into later completions.
        var t = simulationStart
        for (interval in result.completionIntervals ?: emptyList()) {
            // Intervals are in seconds.
            val deltaT = SECONDS.toMillis(interval.toLong())
            t += deltaT
            val correctedTime = skipWeekends(t)
            // Each completion moves one item to Done in fixed priority: bugs To Do, bugs In
            // Progress, stories To Do, stories In Progress.
            if (bugsTodo > 0) {
                r.addOneEvent(correctedTime, seriesType(BUG, TODO) to -1, seriesType(BUG, DONE) to 1)
                bugsTodo--
            } else if (bugsInProgress > 0) {
                r.addOneEvent(correctedTime, seriesType(BUG, IN_PROGRESS) to -1, seriesType(BUG, DONE) to 1)
                bugsInProgress--
            } else if (storiesTodo > 0) {
                r.addOneEvent(correctedTime, seriesType(STORY, TODO) to -1, seriesType(STORY, DONE) to 1)
                storiesTodo--
            } else if (storiesInProgress > 0) {
                r.addOneEvent(correctedTime, seriesType(STORY, IN_PROGRESS) to -1, seriesType(STORY, DONE) to 1)
                storiesInProgress--
            } else {
                assert(false) {"All stories completed, but there are intervals left"}
            }
        }
        r.build()
    }
}

// Weekend timestamps are moved to the following Monday, 09:00 UTC
fun skipWeekends(timestamp: Long): Long {
    // Saturday 15:30 UTC becomes Monday 09:00 UTC, and Sunday 23:00 UTC becomes Monday 09:00 UTC.
    // Weekdays are returned unchanged.
    val zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), UTC)

    when (zdt.dayOfWeek) {
        SUNDAY -> return zdt.plusDays(1).withHour(9).withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli()
        SATURDAY -> return zdt.plusDays(2).withHour(9).withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli()
        else -> {}
    }
    return timestamp
}
