/*
 * Trims the start of a FlowSeries through cutLead, choosing the cut time in one of three ways. The
 * first uses a fixed lead before the point where totals first reach a share of the final total.
 * The second uses a requested start date clamped to the series range, and the third a supplied
 * timestamp.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.system.trace
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

const val MINIMUM_CUTOFF_SIZE: Int = 10
const val CUTOFF_PERCENTAGE: Double = 0.1
const val ADDITIONAL_DAYS_BEFORE_CUTOFF = 14L

fun <State : Any> cutoffLongLead(flowSeries: FlowSeries<State>) : FlowSeries<State> {
    val last = flowSeries.lastState
    val total = last?.values?.sum() ?: 0
    // A series whose final total is under 10, including one with no last state (total 0), is
    // returned unchanged.
    if (total < MINIMUM_CUTOFF_SIZE)
        return flowSeries
    val cutoffValue = total * CUTOFF_PERCENTAGE
    val sizes = flowSeries.series.values

    // Finds the first time point whose sum across all states reaches 10% of the final total; for
    // example, a total of 50 needs 5.0.
    val firstIndex = flowSeries.timePoints.indices.firstOrNull { i ->
        sizes.sumBy { it[i] } >= cutoffValue
    } ?: -1

    // An index of 0 (met at the start) or -1 (never met) keeps the series as it is; otherwise the
    // cut falls 14 days before that point.
    if (firstIndex > 0) {
        val cutoffTimestamp = flowSeries.timePoints[firstIndex] - TimeUnit.DAYS.toMillis(ADDITIONAL_DAYS_BEFORE_CUTOFF)
        trace { log("Cutoff: total stories %d; cutoff value %.1f; original start time %s; new start time %s",
                total, cutoffValue, timestamp(flowSeries.timePoints.firstOrNull()),
                timestamp(cutoffTimestamp)) }
        return flowSeries.cutLead(cutoffTimestamp)
    } else
        return flowSeries
}

fun <State : Any> cutoffLeadBasedOnDate(flowSeries: FlowSeries<State>, startDate: Instant?, now: Instant) : FlowSeries<State> {
    val dayInFocus = now.truncatedTo(ChronoUnit.DAYS).toEpochMilli()
    val firstTimePoint = flowSeries.timePoints.firstOrNull() ?: dayInFocus
    // Days are truncated in UTC. The cut is raised to the first time point, then lowered to
    // today's midnight, so today wins when the series starts later.
    var cutoffTimestamp = startDate?.truncatedTo(ChronoUnit.DAYS)?.toEpochMilli() ?: firstTimePoint
    if (cutoffTimestamp < firstTimePoint)
        cutoffTimestamp = firstTimePoint
    if (cutoffTimestamp > dayInFocus)
        cutoffTimestamp = dayInFocus
    trace { log("Cutoff: series start time %s; new start time %s", timestamp(flowSeries.timePoints.firstOrNull()),
            timestamp(cutoffTimestamp)) }
    return flowSeries.cutLead(cutoffTimestamp)
}

fun <State : Any> cutoffLeadBasedOnOverallSeries(flowSeries: FlowSeries<State>, overallCutoff: Long?): FlowSeries<State> {
    // A null cutoff means no trimming.
    return if (overallCutoff == null) {
        flowSeries
    } else {
        flowSeries.cutLead(overallCutoff)
    }
}
