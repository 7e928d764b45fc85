@file:JvmName("DeliverySimulatorKt")

package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdTeamResult
import com.almworks.structure.cortex.domain.NO_TEAM
import com.almworks.structure.cortex.domain.Task
import java.util.concurrent.TimeUnit

/**
 * A weekly throughput of 999, converted to the unit used internally.
 */
val TEAM_THROUGHPUT_THRESHOLD = fromWeeklyThroughput(999.0)
const val MAX_GEOMETRIC_PROBABILITY = 0.1
/**
 * Tolerance used by isNullOrZero to treat doubles as zero.
 */
const val EPSILON = 0.000001
const val MIN_AVERAGE_PER_EPIC = 1

/**
 * The team a task counts for; tasks of team 0 (NO_TEAM) belong to none.
 */
fun teamOf(task: Task): Long? = if (task.teamId == NO_TEAM) null else task.teamId

/**
 * Weekly throughput for an average interval in seconds, as getWeeklyThroughput gives it.
 */
val Double?.weeklyThroughput: Double get() = getWeeklyThroughput(this)

/**
 * The team completes at the last point of its (simulated) flow; the deviation, in seconds, is
 * given in milliseconds like the mean. An empty flow has no completion date.
 */
fun teamCompletionDate(diffFlow: DiffFlowModel<SeriesType>, deviation: Int): SimulatedDate? =
    diffFlow.lastPoint?.let { SimulatedDate(it, TimeUnit.SECONDS.toMillis(deviation.toLong())) }

/**
 * The delivery completes with its latest team, whose deviation it keeps; null when no team has a
 * completion date.
 */
fun completionDate(teamResults: Map<Long, CfdTeamResult>): SimulatedDate? =
    teamResults.values.mapNotNull { it.completion }.maxByOrNull { it.mean }
