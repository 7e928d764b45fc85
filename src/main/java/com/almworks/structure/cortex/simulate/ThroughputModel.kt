/*
 * Estimates each team's average time between story completions and converts such averages to and
 * from weekly throughput. Stories are grouped by team, and filterAnomalies, using findAnomalies
 * and convolution1D, thins out days with abnormal completion counts. The IntervalEvaluator then
 * turns the remaining stories into millisecond intervals. Intervals far above the team mean are
 * dropped before the final average is taken, and notes are appended to the caller's message list
 * along the way.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdMessage
import com.almworks.structure.cortex.domain.CfdMessageCode
import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.domain.info
import com.almworks.structure.cortex.domain.warn
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row
import com.almworks.structure.cortex.system.trace
import com.almworks.structure.cortex.util.doubleSeconds
import com.almworks.structure.cortex.util.millis
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.min
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation

/**
 * Returns each team id mapped to its mean interval from getAverageSeconds, or to null when no
 * intervals remain for that team.
 */
fun computeTeamThroughputFromFinishDateDiff(
    historyStories: Collection<Story>,
    messages: MutableList<CfdMessage>,
    intervalEvaluator: IntervalEvaluator
): Map<Long, Double?> {
    // first, remove all anomalies
    val filteredStories = historyStories.groupBy { it.teamId }.mapValues { stories ->
        filterAnomalies(stories.key, stories.value, messages)
    }
    // compute intervals in milliseconds
    val intervals: Map<Long, List<Long>> = filteredStories.mapValues { stories ->
        val computedIntervals = intervalEvaluator.getIntervals(stories.key, stories.value)
        // An empty list still stays in the map, so the team later maps to null.
        if (computedIntervals.isEmpty()) {
            messages.warn(
                CfdMessageCode.INSUFFICIENT_TEAM_STORIES,
                "Not enough completed stories for the team (#${stories.key})",
                stories.key
            )
        }
        computedIntervals
    }
    val averageSeconds = getAverageSeconds(intervals)
    trace {
        dumpTeamIntervals("Throughput: # of Intervals (Initial)", intervals)
        dumpTeamAverageThroughput("Throughput: Averages", averageSeconds)
    }

    // now let's make anomalies filtered out basing on average for each team
    val filtered = intervals.mapValues { teamIntervals ->
        val doubleIntervals = teamIntervals.value.map { it.toDouble() }.toDoubleArray()
        val avsec = averageSeconds[teamIntervals.key]
        when {
            avsec == null -> teamIntervals.value
            // A near-zero mean discards every interval, so the team's result becomes null.
            abs(avsec) < EPSILON -> emptyList()
            else -> {
                // Averages come back as seconds while intervals are milliseconds, so the mean is
                // scaled back before measuring the spread.
                val average = avsec * 1000
                val deviation = StandardDeviation().evaluate(doubleIntervals, average)
                // Zero spread means every interval equals the mean, so there is nothing to cut.
                if (abs(deviation) < EPSILON || deviation.isNaN()) {
                    teamIntervals.value
                } else {
                    // Only long gaps are dropped: with a mean of 2 days and a deviation of 1 day,
                    // intervals over 5 days are removed and all shorter ones are kept.
                    val threshold = average + 3 * deviation
                    teamIntervals.value.filter { it <= threshold }
                }
            }
        }
    }
    val filteredAverages = getAverageSeconds(filtered)
    trace {
        dumpTeamIntervals("Throughput: # of Intervals (Filtered)", filtered)
        dumpTeamAverageThroughput("Throughput: Averages (Filtered)", filteredAverages)
    }

    return filteredAverages
}

private const val FILTER_SENSITIVITY = 2.0
private const val FILTER_KERNEL_SIZE = 8

/**
 * Stories without a completion time are counted on day 0, the epoch, and so form their own bucket.
 */
fun filterAnomalies(teamId: Long, stories: Collection<Story>, messages: MutableList<CfdMessage>): Collection<Story> {
    /*
     * 1. sort stories by completed date
     * 2. compute # of work-items completed per-day
     * 3. apply first-order non-causal Savitzky-Golay filter and remove all data-points that exceed 2*sigma(abs)
     * 4. latter data-points will not be used in calculation
     * 5. if any of them exist, we must pass a message that we removed something
     */

    // this holds a number of work items per-day, sorted by date
    val storiesCountByDay = stories
        .groupingBy { it.whenCompleted?.truncatedTo(ChronoUnit.DAYS)?.toEpochMilli() ?: 0L }
        .eachCount()
        .toSortedMap()

    // move it to array for further processing
    val counts = IntArray(storiesCountByDay.size)
    val days = LongArray(storiesCountByDay.size)
    var i = 0
    // The sorted map iterates in ascending day order, which keeps counts and days index-aligned.
    storiesCountByDay.forEach { (day, count) ->
        counts[i] = count
        days[i] = day
        i++
    }

    val outliers = findAnomalies(counts, FILTER_SENSITIVITY, FILTER_KERNEL_SIZE)
    if (outliers.isNotEmpty()) {
        for (it in outliers) {
            // %tF formats the epoch milliseconds as a year-month-day date.
            val strDate = "%tF".format(days[it.index])
            messages.info(
                CfdMessageCode.ABNORMAL_WORK,
                "Abnormal work done for team (#$teamId) at $strDate: ${it.data} issues",
                teamId,
                strDate,
                "${it.data}"
            )
        }
        trace {
            log("Abnormal work done detected for team (#$teamId): ")
            table(outliers) {
                header("Date", "Issues #", "Expected Avg #")
                body { _, outlier ->
                    row {
                        rowColumns(
                            columns(
                                this@trace.timestamp(days[outlier.index]),
                                outlier.data,
                                outlier.average.toInt()
                            )
                        )
                    }
                }
            }
        }
        // keep only a single story for each anomalous day
        outliers.forEach { outlier -> counts[outlier.index] = 1 }
        // Each outlier day's counter starts at 1, so the first story met on that day is kept and
        // later ones are dropped, while other days keep every story. Unusually low days are
        // thinned the same way.
        return stories.filter { story ->
            val day = story.whenCompleted?.truncatedTo(ChronoUnit.DAYS)?.toEpochMilli() ?: 0L
            val outlier = outliers.firstOrNull {
                days[it.index] == day
            }
            outlier?.let {
                val index = it.index
                val old = counts[index]
                counts[index] = old - 1
                old > 0
            } ?: true
        }
    }
    return stories
}

/**
 * Computes a moving average of the same length as x. Positions in the first half sum forward (i to
 * i+k-1) and the rest sum backward, and any index outside x reuses x[i]. For x=[1,2,3,10] with
 * four weights of 0.25, y[1] = (2+3+10+2)/4 = 4.25.
 */
private fun convolution1D(x: IntArray, kernel: DoubleArray): DoubleArray {
    val y = DoubleArray(x.size)
    val half = x.size / 2
    for (i in x.indices) {
        y[i] = 0.0
        for (j in kernel.indices) {
            val ij = if (i < half) i + j else i - j
            y[i] += (if (ij in x.indices) x[ij] else x[i]) * kernel[j]
        }
    }
    return y
}

/**
 * Flags an index when its count differs from the moving average by more than sigma times the
 * standard deviation of all residuals, so both high and low days are reported. For short series
 * the kernel shrinks to x.size.
 */
fun findAnomalies(x: IntArray, sigma: Double, kernelSize: Int): List<Outlier> {
    // first, define SG-coefficients
    val actualKernelSize = min(x.size, kernelSize)
    val kernel = DoubleArray(actualKernelSize) { 1.0 / actualKernelSize }
    // compute SG-average and residual
    val average = convolution1D(x, kernel)
    val residual = DoubleArray(x.size) { x[it] - average[it] }
    val threshold = StandardDeviation().evaluate(residual) * sigma
    return x.asList().mapIndexedNotNull { index, datum ->
        if (datum > average[index] + threshold || datum < average[index] - threshold) {
            Outlier(index, datum, average[index])
        } else {
            null
        }
    }
}

/**
 * An empty list averages to NaN, which is mapped to null.
 */
fun getAverageSeconds(intervals: Map<Long, List<Long>>): Map<Long, Double?> = intervals.mapValues { interval ->
    val average = interval.value.average()
    if (average.isNaN()) null else average.millis().doubleSeconds()
}

val SECONDS_IN_A_WEEK = TimeUnit.DAYS.toSeconds(7)

/**
 * Converts a mean interval in seconds into items per week: 86400 seconds gives 604800 / 86400 = 7.
 * Null, or a value not above EPSILON, yields 0.0.
 */
fun getWeeklyThroughput(averageInterval: Double?): Double = if (averageInterval != null && averageInterval > EPSILON)
    SECONDS_IN_A_WEEK / averageInterval else 0.0

/**
 * Is the inverse of getWeeklyThroughput: 7 items per week gives back 86400 seconds between items.
 */
fun fromWeeklyThroughput(weeklyThroughput: Double?): Double = if (weeklyThroughput != null && weeklyThroughput > EPSILON)
    SECONDS_IN_A_WEEK / weeklyThroughput else 0.0
