/*
 * Abstract work item exposing identity, display id, owning team, state, and optional appearance
 * and completion instants.
 */
package com.almworks.structure.cortex.domain

import com.almworks.jira.structure.api.item.ItemIdentity
import java.time.Instant

abstract class Task {
  abstract val id: ItemIdentity
  abstract val friendlyId: String
  abstract val teamId: Long
  abstract val state: IssueState

  abstract val whenAppeared: Instant?
  abstract val whenCompleted: Instant?
}
