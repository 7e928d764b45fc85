/*
 * Runs a Monte Carlo forecast of a completion date. Each run draws one throughput sample per story
 * from the injected integer distribution, sums the samples and adds that many seconds to the last
 * completion date. The runs execute on a parallel stream and share the distribution under a lock.
 * The resulting epoch-millisecond dates are reduced to a mean and a standard deviation.
 */
package com.almworks.structure.cortex.simulate

import java.time.Duration
import java.time.Instant
import org.apache.commons.math3.distribution.IntegerDistribution
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation
import org.slf4j.LoggerFactory

class TeamCompletionSimulator(private val throughputDistribution: IntegerDistribution) {

    private val logger = LoggerFactory.getLogger(TeamCompletionSimulator::class.java)

    fun simulate(lastCompletionDate: Instant, stories: Int, simulations: Int): SimulatedDate {
        // Each of the `simulations` runs yields one candidate date as epoch milliseconds, widened
        // to double for the statistics below.
        val dates = (1..simulations).toList().parallelStream()
                .mapToLong { computeOne(lastCompletionDate, stories).toEpochMilli() }
                .asDoubleStream().toArray()
        val mean = dates.average()
        // Commons Math's StandardDeviation is bias-corrected by default, and it is evaluated
        // around the mean already computed; toLong drops the fractional milliseconds.
        val deviation = StandardDeviation().evaluate(dates, mean).toLong()
        return SimulatedDate(mean.toLong(), deviation)
    }

    private fun computeOne(lastCompletionDate: Instant, stories: Int): Instant {
        if (stories == 0) {
            logger.warn("No stories to sample")
            return lastCompletionDate
        }

        // The distribution's generator is not thread-safe, and the runs share it across threads.
        val throughputs = synchronized(throughputDistribution) { throughputDistribution.sample(stories) }
        val storyDays = throughputs.sum()
        // Because Duration.ofSeconds is used, a summed sample of 86400 moves the date by exactly
        // one day.
        return lastCompletionDate.plus(Duration.ofSeconds(storyDays.toLong()))
    }

}

const val MIN_THROUGHPUT_PLAN = 0.1
const val MAX_PREDICTION_STORIES = 3000
// 5 years, in seconds
val MAX_PREDICTION_PERIOD = Duration.ofDays(1825).seconds
