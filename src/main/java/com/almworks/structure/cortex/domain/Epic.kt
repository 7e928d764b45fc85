/*
 * Immutable epic snapshot that adds storiesCount to the Task fields; whenAppeared and
 * whenCompleted may be null, and equality compares every field.
 */
package com.almworks.structure.cortex.domain

import com.almworks.jira.structure.api.item.ItemIdentity
import java.time.Instant

data class Epic(
        override val id: ItemIdentity,
        override val friendlyId: String,
        override val teamId: Long,
        override val state: IssueState,
        override val whenAppeared: Instant?,
        override val whenCompleted: Instant?,
        val storiesCount: Int
) : Task()
