/*
 * Workflow item ordered by its ID; comparing items or checking transfers throws if either ID is
 * null.
 */
package com.almworks.structure.cortex.domain

import kotlin.math.absoluteValue

class DeliveryWorkflowItem(override var id: Long?, val name: String)
    : Entity, Comparable<DeliveryWorkflowItem> {

    override fun compareTo(other: DeliveryWorkflowItem) = when {
        id!! < other.id!! -> -1
        id!! == other.id!! -> 0
        else -> 1
    }

    /**
     * IDs 3 and 5 differ by 2, so this gives true; adjacent IDs 3 and 4 give false.
     */
    fun couldNotTransferTo(status: DeliveryWorkflowItem) = (id!! - status.id!!).absoluteValue > 1
}
