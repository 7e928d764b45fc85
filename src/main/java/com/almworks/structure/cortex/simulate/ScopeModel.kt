/*
 * Computes per-team scope statistics from a delivery scope. Stories are first grouped by epic id
 * so that stories from groomed epics, unfinished stories from done epics and stories with no epic
 * can be dumped inside trace blocks. Epics, done epics, to-do epics and stories are then grouped
 * by team id, and one TeamScopeModel is built for each team in scope.teams. The same map is
 * rendered as a traced table and returned.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.cortex.domain.CfdDeliveryScope
import com.almworks.structure.cortex.domain.Epic
import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.domain.isCompleted
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row
import com.almworks.structure.cortex.system.trace

internal fun extractTeamScope(scope: CfdDeliveryScope): Map<Long, TeamScopeModel> {
    // dump stories to see what will we have:
    val stories = scope.stories.groupBy { it.epicId }

    // take looks up each epic's id in this grouping, so an epic with no stories adds nothing.
    val groomedStories = stories.take(scope.groomedEpics) // epic -> story
    // Keeps only stories from done epics that have no completion time.
    val nonCompleteStoriesFromDoneEpics = stories.take(scope.doneEpics).filter { it.whenCompleted == null }
    // Stories with a null epicId, meaning they belong to no epic, are grouped under the null key.
    val abandonedStories = stories[null] ?: emptyList()

    trace {
        dumpTeamStories("Stories from Groomed Epics", groomedStories)
        dumpTeamStories("Non-finished Stories from Completed Epics", nonCompleteStoriesFromDoneEpics)
        dumpTeamStories("Abandoned Stories", abandonedStories)
    }


    val epicsCountByTeam = scope.epics
        .groupingBy { it.teamId }
        .eachCount()

    val doneEpicsCountByTeam = scope.doneEpics
        .groupingBy { it.teamId }
        .eachCount()

    val todoEpicsByTeam = scope.todoEpics.groupBy { it.teamId }

    val storiesByTeam = scope.stories.groupBy { it.teamId }

    // A team in scope.teams that is missing from a grouping gets zero counts, and its
    // storiesInToDoEpics stays null rather than an empty list.
    val teamModels = scope.teams.map { teamId ->
        val existingEpics = epicsCountByTeam[teamId] ?: 0
        val doneEpics = doneEpicsCountByTeam[teamId] ?: 0
        val teamStories = storiesByTeam[teamId]
        val existingStories = teamStories?.size ?: 0
        // A story needs both a non-completed state and a null whenCompleted to count, so a
        // completed-state story without a completion time is excluded.
        val nonCompletedStories = teamStories?.count { !it.state.isCompleted() && it.whenCompleted == null } ?: 0
        val todoEpics = todoEpicsByTeam[teamId]
        val storiesInToDoEpics = todoEpics?.map(Epic::storiesCount)

        teamId to TeamScopeModel(
            existingEpics,
            existingStories,
            doneEpics,
            nonCompletedStories,
            storiesInToDoEpics
        )
    }.toMap()

    trace {
        subsection("Scope statistics for teams") {
            table( teamModels.entries) {
                header("TeamId", "Epics", "Epics Done", "Stories", "S.Non-Completed")
                body { _, (teamId, scope) ->
                    row {
                        rowColumns(
                            columns(
                                teamId,
                                scope.totalExistingEpics,
                                scope.doneEpics,
                                scope.totalExistingStories,
                                scope.nonCompletedExistingStories
                            )
                        )
                    }
                }
            }
        }
    }

    return teamModels
}

/**
 * Stories keep the order of the epics collection, and an epic that appears twice repeats its
 * stories.
 */
internal fun Map<ItemIdentity?, Collection<Story>>.take(epics: Collection<Epic>): Collection<Story> =
    epics.flatMap { this[it.id] ?: emptyList() }
