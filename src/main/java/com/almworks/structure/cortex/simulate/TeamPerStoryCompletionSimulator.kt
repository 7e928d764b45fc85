/*
 * Simulates many runs of per-story throughput samples from a shared distribution and sorts the
 * runs by their total. The run whose total sits at the median index is returned with its per-story
 * values and the median absolute distance of all run totals from that median total.
 */
package com.almworks.structure.cortex.simulate

import kotlin.math.abs
import kotlin.streams.toList
import org.apache.commons.math3.distribution.IntegerDistribution

class TeamPerStoryCompletionSimulator(private val throughputDistribution: IntegerDistribution) {

    fun simulate(stories: Int, simulations: Int): Pair<List<Int>, Int> {
        // Zero stories short-circuits before sampling, giving an empty list and an error of 0.
        if (stories == 0) return Pair(emptyList(), 0)
        assert(simulations > 1)

        val sims = (1..simulations).toList().parallelStream()
                .map {
                    // The distribution's generator is not thread-safe, and the runs share it across threads.
                    val sim = synchronized(throughputDistribution) { throughputDistribution.sample(stories) }
                    val total = sim.sum()
                    return@map Pair(total, sim)
                }
                .sorted { a, b -> a.first - b.first }
                .toList()

        // Index simulations/2 picks the upper middle run, so 100 runs give index 50.
        val median = sims[simulations / 2]
        val mostLikelyCompletion = median.first
        // For totals 10, 12, 15 the median total is 12. The sorted errors are 0, 2, 3, and the
        // value at index 1 is 2.
        val errors = sims.map { abs(it.first - mostLikelyCompletion) }.sorted()
        val maeIndex = simulations / 2
        val mae = errors[maeIndex]

        return Pair(median.second.toList(), mae)
    }
}
