/*
 * Optional planned values for a team; EMPTY is the shared instance whose fields are all null.
 */
package com.almworks.structure.cortex.domain

data class CfdTeamParams(
    val weeklyThroughputPlan: Double? = null,
    val epicsPlan: Int? = null,
    val averagePerEpicPlan: Int? = null,
    val ignore: Boolean? = null
) {
    companion object {
        val EMPTY = CfdTeamParams()
    }
}
