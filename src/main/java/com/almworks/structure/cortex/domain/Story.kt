/*
 * Immutable snapshot of a story or bug that adds to the Task fields an optional parent epic, a
 * work start time, flags and a type; epicId and all the timestamps may be null.
 */
package com.almworks.structure.cortex.domain

import com.almworks.jira.structure.api.item.ItemIdentity
import java.time.Instant

data class Story(
        override val id: ItemIdentity,
        override val friendlyId: String,
        override val teamId: Long,
        val epicId: ItemIdentity?,
        override val state: IssueState,
        override val whenAppeared: Instant?,
        val whenWorkStarted: Instant?,
        override val whenCompleted: Instant?,
        val isWorkDone: Boolean,
        val isConsistent: Boolean,
        val type: StoryType
) : Task()
