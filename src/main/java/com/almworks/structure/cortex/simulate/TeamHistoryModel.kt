/*
 * Derives per-team history from epics and stories. Throughput comes from completed stories inside
 * an optional training window. The average story count per epic is rounded and computed after
 * outlier epics are removed by a modified z-score. Data problems are both traced and appended to a
 * caller-owned message list. That list is then filtered by team into each model, so every step
 * that adds messages must run before the models are assembled.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdMessage
import com.almworks.structure.cortex.domain.CfdMessageCode
import com.almworks.structure.cortex.domain.Epic
import com.almworks.structure.cortex.domain.IssueState
import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.domain.info
import com.almworks.structure.cortex.domain.warn
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row
import com.almworks.structure.cortex.system.trace
import com.almworks.structure.cortex.util.then
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Either figure can be null: throughput when the team has no training stories, and averagePerEpic
 * when none of its epics has stories.
 */
class TeamHistoryModel(
    val throughput: Double?,
    val averagePerEpic: Int?,
    val messages: List<CfdMessage> = listOf()
)

/**
 * Builds per-team history models (throughput and average stories per epic) from the provided epics and completed stories.
 * Warnings about missing training data and broken stories are added to [messages].
 *
 * For the epics treated as overloaded the [CfdMessageCode.OVERLOADED_EPIC] message is logged.
 */
fun extractTeamHistoryMetrics(
    epics: Collection<Epic>,
    stories: Collection<Story>,
    trainingDays: Int,
    now: Instant,
    scopeName: String,
    messages: MutableList<CfdMessage>,
    intervalEvaluator: IntervalEvaluator
): Map<Long, TeamHistoryModel> {
    /**
     * The cutoff is the UTC midnight of the day `trainingDays` before now. For example, 30 days
     * back from a time on the 31st gives midnight of the 1st. When there is no cutoff, the window
     * filter below is skipped.
     */
    val limit: Instant? = (trainingDays > 0).then { now.minus(trainingDays.toLong(), ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS) }

    val historyEpics = epics.filter { it.teamId > 0 }

    /**
     * A story counts only if it has a positive team, is work-done and has a completion strictly
     * before now and, with a cutoff, strictly after it.
     */
    val historyStories = stories.filter {
        it.teamId > 0 && it.isWorkDone && it.whenCompleted?.isBefore(now) == true && (limit == null || it.whenCompleted.isAfter(limit))
    }

    /**
     * Both counts scan all stories of positive teams, not just the training window, so broken
     * stories outside it are still reported.
     */
    val invalidStories = stories.count { it.teamId > 0 && it.state == IssueState.DONE && it.whenCompleted == null }
    val inconsistentStories = stories.count { it.teamId > 0 && !it.isConsistent }

    /**
     * Only the no-cutoff branch dumps the epics grouped by state; the cutoff branch just logs the
     * cutoff date.
     */
    trace {
        subsection("Training Data For %s", scopeName) {
            if (limit != null)
                log("Counting back %d days from simulation date. Cutoff completion date: %s", trainingDays, timestamp(limit.toEpochMilli()))
            else {
                log("Using %d last epics", historyEpics.size)
                val epicMap = historyEpics.groupBy { it.state }.toMap()
                dumpEpicMap(this, epicMap, historyStories)
            }

            if (historyStories.isEmpty()) log("No stories within the period - no training data!")
            else log("Using %d last stories", historyStories.size)

            if (invalidStories > 0 || inconsistentStories > 0) {
                log("! %d DONE stories missing completion date, ignored; %d stories total missing dates", invalidStories, inconsistentStories)
            }
        }
    }

    if (historyStories.isEmpty()) messages.warn(
        CfdMessageCode.INSUFFICIENT_SCOPE_STORIES,
        "No stories within the period - no training data!",
        arg1 = scopeName
    )

    if (invalidStories > 0 || inconsistentStories > 0)
        messages.warn(
            CfdMessageCode.BROKEN_STORIES,
            "$invalidStories DONE stories missing completion date, $inconsistentStories stories total missing dates",
            arg1 = invalidStories.toString(),
            arg2 = inconsistentStories.toString()
        )

    val teamThroughputMap =
        if (historyStories.isNotEmpty()) computeTeamThroughputFromFinishDateDiff(historyStories, messages, intervalEvaluator)
        else emptyMap()

    val teamAverageStoriesIssued = if (historyEpics.isNotEmpty()) getAveragesFromHistory(historyEpics, messages) else emptyMap()
    trace {
        dumpTeamAverageStories(this, teamAverageStoriesIssued)
    }

    /**
     * The key union lets a team that appears in only one map still get a model, with the other
     * figure null. Its messages include every matching entry in the shared list, including those
     * added by the helpers above.
     */
    return ((teamThroughputMap.keys + teamAverageStoriesIssued.keys))
        .map { teamId ->
            teamId to TeamHistoryModel(teamThroughputMap[teamId], teamAverageStoriesIssued[teamId], messages.filter { it.teamId == teamId })
        }.toMap()
}

fun getAveragesFromHistory(history: Collection<Epic>, messages: MutableList<CfdMessage>): Map<Long, Int?> {
    // Every team with at least one epic gets an entry, even if its value is null.
    return history.groupBy { it.teamId }.mapValues { (teamId, teamEpics) -> computeAveragePerEpic(teamId, teamEpics, messages) }
}

private const val EPIC_DETECTION_THRESHOLD = 8

fun computeAveragePerEpic(teamId: Long, epics: List<Epic>, messages: MutableList<CfdMessage>): Int? {
    var efSum: Double
    var efCount: Int
    // Epics with zero stories are dropped before averaging, so they cannot pull the mean down.
    val validEpics = epics.filter { it.storiesCount > 0 }
    if (validEpics.isEmpty()) {
        return null
    }
    val storiesCounts = DoubleArray(validEpics.size) { validEpics[it].storiesCount.toDouble() }
    efSum = storiesCounts.sum()
    efCount = storiesCounts.size

    // Below eight epics, outlier removal is skipped and the plain mean is returned.
    if (validEpics.size >= EPIC_DETECTION_THRESHOLD) {
        val outliers = ArrayList<Epic>()
        val m = median(storiesCounts)
        // Flooring the MAD at 1 avoids dividing by zero when most counts are equal. For counts
        // 2,3,3,4,4,5,5,40, the median is 4 and the MAD is 1. That gives z≈24.3 for the 40, so it
        // is removed, and the result is round(26/7)=4.
        val s = max(1.0, medianAbsoluteDeviation(storiesCounts, m))
        // Modified z-score outlier detection
        storiesCounts.forEachIndexed { i, x ->
            val z = abs(0.6745 * (x - m) / s)
            // A removed epic is subtracted from the running sum and count, and it is reported as
            // an info message tied to the team.
            if (z > 3.5) {
                efSum -= x
                efCount--
                messages.info(
                    CfdMessageCode.OVERLOADED_EPIC,
                    "Too many stories for team (#$teamId) in epic ${validEpics[i].friendlyId}: ${validEpics[i].storiesCount} stories",
                    teamId = teamId,
                    arg1 = validEpics[i].friendlyId,
                    arg2 = validEpics[i].storiesCount.toString()
                )
                outliers += validEpics[i]
            }
        }
        if (outliers.isNotEmpty()) {
            trace {
                log("Overloaded epics for team (#$teamId): ")
                table(outliers) {
                    header("Epic", "Stories #")
                    body { _, epic ->
                        row { rowColumns(columns(epic.friendlyId, epic.storiesCount)) }
                    }
                }
            }
        }
    }

    // roundToInt rounds a tie upward, so 3.5 gives 4.
    return if (efCount == 0) null else (efSum / efCount).roundToInt()
}

fun median(x: DoubleArray): Double {
    // Sorts a copy, so the caller's array keeps its order. An empty array fails on index -1.
    val sorted = x.sorted()
    val index = sorted.size / 2
    // For an even size, the two middle values are averaged; for example, size 4 averages sorted[1]
    // and sorted[2].
    return if (sorted.size % 2 == 0) {
        (sorted[index - 1] + sorted[index]) / 2.0
    } else {
        sorted[index]
    }
}

fun medianAbsoluteDeviation(x: DoubleArray, m: Double): Double {
    // The raw MAD is not rescaled; the 0.6745 factor in the z-score accounts for that.
    val absDev = DoubleArray(x.size) { abs(x[it] - m) }
    return median(absDev)
}
