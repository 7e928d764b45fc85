package com.almworks.structure.cortex.domain

import com.almworks.structure.cortex.simulate.SimulatedDate

/**
 * Only status, teamId, name, completed and ignore are always set. Throughput is the value the
 * simulation used, kept apart from throughputActual and historicalThroughput.
 */
class CfdTeamResult(
    val status: CfdStatus,
    val teamId: Long,
    /** Team name. */
    val name: String,
    val teamParams: CfdTeamParams?,
    /** Throughput used for this simulation result. */
    val throughput: Double?,
    val throughputActual: Double?,
    val epicsActual: Int?,
    /** The count of done epics. */
    val epicsDone: Int?,
    /** The number of remaining epics. */
    val epicsRemaining: Int?,
    /** Remaining issues (stories). */
    val storiesRemaining: Int?,
    /** Predicted (simulated) number of stories. */
    val storiesPredicted: Int?,
    val storiesPerEpic: Int?,
    /** Simulated completion date. */
    val completion: SimulatedDate?,
    val completed: Boolean,
    /** True if the team was ignored. */
    val ignore: Boolean,

    val historicalThroughput: Double?
)
