/*
 * Bundles a delivery's epics, stories and team ids at a fixed instant; epics are grouped by state
 * once, at construction, and the state getters read that map.
 */
package com.almworks.structure.cortex.domain

import java.time.Instant

data class CfdDeliveryScope(
    val delivery: Delivery,
    val epics: Collection<Epic>,
    val stories: Collection<Story>,
    val teams: Set<Long>,
    val now: Instant
) {
    val epicsByState = epics.groupBy { it.state }

    val name: String
        get() = "Delivery (#${delivery.id}) \"${delivery.name}\""

    /**
     * A state with no epics gives an empty list, never null.
     */
    val todoEpics: Collection<Epic> get() = epicsByState.getOrDefault(IssueState.TODO, emptyList())
    val groomedEpics: Collection<Epic> get() = epicsByState.getOrDefault(IssueState.IN_PROGRESS, emptyList())
    val doneEpics: Collection<Epic> get() = epicsByState.getOrDefault(IssueState.DONE, emptyList())
}
