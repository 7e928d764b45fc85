package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdMessage

/**
 * Null throughput or average means no value. Messages default to empty.
 */
class TeamHistoryModel(
    val throughput: Double?,
    val averagePerEpic: Int?,
    val messages: List<CfdMessage> = listOf()
)
