/*
 * Holds a team's weekly throughput and stories per epic; either may be absent.
 */
package com.almworks.structure.cortex.domain

data class CfdTeamMetrics(
    val weeklyThroughput: Double?,
    val storiesPerEpic: Int?
)
