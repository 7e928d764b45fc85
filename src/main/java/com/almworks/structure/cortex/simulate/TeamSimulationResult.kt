/*
 * Holds one team's simulation outcome as an immutable data class: nullable intervals, deviation,
 * team parameters and throughput figures sit beside non-null epic and story counts and the error
 * and ignore flags.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.domain.isAdjusted

data class TeamSimulationResult(val completionIntervals: List<Int>?,
                                val totalDurationDeviation: Int?,
                                val teamParams: CfdTeamParams?,
                                val throughput: Double?,
                                val throughputActual: Double?,
                                val epicsActual: Int,
                                val epicsDone: Int,
                                val epicsRemaining: Int,
                                val existingStories: Int,
                                val predictedStories: Int,
                                val storiesPerEpic: Int?,
                                val error: Boolean,
                                val ignore: Boolean) {

    /**
     * Computed on every read from the nullable teamParams through the imported domain extension,
     * so it is never stored apart from those parameters.
     */
    val isAdjusted get() = teamParams.isAdjusted
}
