/*
 * Groups loaded epics and stories, and adds state checks: IN_PROGRESS and DONE count as started,
 * but only DONE counts as completed.
 */
package com.almworks.structure.cortex.domain

data class IssueSet(
        val epics: Collection<Epic>,
        val stories: Collection<Story>
)

const val NO_TEAM: Long = 0

@Suppress("NOTHING_TO_INLINE")
inline fun IssueState.isStarted() = this == IssueState.IN_PROGRESS || this == IssueState.DONE
@Suppress("NOTHING_TO_INLINE")
inline fun IssueState.isCompleted() = this == IssueState.DONE
