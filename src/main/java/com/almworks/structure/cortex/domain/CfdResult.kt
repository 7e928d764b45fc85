/*
 * Outcome of a run: status, charts, completion, per-team results, dates, messages and trace.
 */
package com.almworks.structure.cortex.domain

import com.almworks.structure.cortex.simulate.SimulatedDate

import java.time.Instant

class CfdResult(
    val status: CfdStatus,
    val overallChart: CfdChart,
    val completion: SimulatedDate?,
    val teamCharts: Map<Long, CfdChart>,
    val teamResults: Map<Long, CfdTeamResult>,
    val originDate: Instant,
    val targetDate: Instant,
    val graceTargetDate: Instant?,
    val messages: List<CfdMessage>,
    val trace: String?
) {
    /**
     * Computed once at construction; a null throughput counts as 0.0, so 2.5, null and 1.0 sum to
     * 3.5.
     */
    val cumulativeThroughput: Double = teamResults.values.sumByDouble { it.throughput ?: 0.0 }
}
