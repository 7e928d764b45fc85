package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdTeamParams
import kotlin.math.max

interface SimulationStrategy {
    fun getThroughput(history: TeamHistoryModel?, params: CfdTeamParams?): Double?
    fun getAdditionalEpics(scope: TeamScopeModel?, params: CfdTeamParams?): Int
    /**
     * The average is taken from the plan, else history, else 1, and is never below 1. Example:
     * existing [2, 5], average 4, one additional epic gives 2 + 0 + 4 = 6.
     */
    fun getPredictedStories(history: TeamHistoryModel?, scope: TeamScopeModel?, params: CfdTeamParams?): Int
        = maxOf(params?.averagePerEpicPlan ?: history?.averagePerEpic ?: 1, MIN_AVERAGE_PER_EPIC).let { averagePerEpic ->
            val storiesPerEpicList = scope?.storiesInToDoEpics ?: emptyList()
            fun predictStoriesForEpic(storiesPerEpic: Int) = max(0, averagePerEpic - storiesPerEpic)

            val additionalEpics = getAdditionalEpics(scope, params)
            val epicsToPredict = storiesPerEpicList.size + additionalEpics

            when {
                epicsToPredict <= 0 -> 0
                // Only a negative additionalEpics, possible under PLANNING, reaches this branch.
                // Example: [1, 3, 6] with 2 epics and average 4 gives 3 + 1 = 4.
                epicsToPredict < storiesPerEpicList.size -> {
                    // Plan has fewer epics than exist:
                    //   only the epics with the fewest existing stories are counted
                    storiesPerEpicList.sorted().take(epicsToPredict).sumBy { predictStoriesForEpic(it) }
                }
                else -> {
                    // Fill up existing epics to the average and add a full average for each additional epic
                    storiesPerEpicList.sumBy { predictStoriesForEpic(it) } + additionalEpics * averagePerEpic
                }
            }
        }

    /**
     * A planned epic count overrides the existing count.
     */
    fun getTotalEpics(scope: TeamScopeModel?, params: CfdTeamParams?): Int {
        return params?.epicsPlan ?: (scope?.totalExistingEpics ?: 0)
    }

    fun isParticipatingTeam(history: TeamHistoryModel?, model: TeamScopeModel, params: CfdTeamParams?): Boolean =
            model.totalExistingStories + getPredictedStories(history, model, params) > 0

    companion object {
        val PLANNING = object : SimulationStrategy {
            override fun getThroughput(history: TeamHistoryModel?, params: CfdTeamParams?): Double? {
                val weeklyThroughput = params?.weeklyThroughputPlan
                // Planned weekly throughput below 0.1 counts as unset, so history is used.
                return if (weeklyThroughput != null && weeklyThroughput >= MIN_THROUGHPUT_PLAN) {
                    fromWeeklyThroughput(weeklyThroughput)
                } else {
                    history?.throughput
                }
            }

            // This can be negative, dropping existing epics from the prediction.
            override fun getAdditionalEpics(scope: TeamScopeModel?, params: CfdTeamParams?): Int =
                    getTotalEpics(scope, params) - (scope?.totalExistingEpics ?: 0)
        }

        val TRACKING = object : SimulationStrategy {
            override fun getThroughput(history: TeamHistoryModel?, params: CfdTeamParams?): Double? =
                    history?.throughput

            // Tracking never predicts fewer epics than exist.
            override fun getAdditionalEpics(scope: TeamScopeModel?, params: CfdTeamParams?): Int =
                    max(0, getTotalEpics(scope, params) - (scope?.totalExistingEpics ?: 0))
        }
    }
}
