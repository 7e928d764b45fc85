/*
 * Defines the four fixed delivery workflow stages with ids 1 to 4 and maps a stored id back to its
 * stage.
 */
package com.almworks.structure.cortex.domain

import com.almworks.structure.cortex.system.entityMissing

object DeliveryWorkflow {
    val BACKLOG = DeliveryWorkflowItem(1, "BACKLOG")
    val PLANNING = DeliveryWorkflowItem(2, "PLANNING")
    val IN_PROGRESS = DeliveryWorkflowItem(3, "IN_PROGRESS")
    val DONE = DeliveryWorkflowItem(4, "DONE")

    /**
     * Any id outside 1 to 4 throws the error built by entityMissing, so this never returns null.
     */
    fun of(id: Long): DeliveryWorkflowItem {
        return when (id) {
            1L -> BACKLOG
            2L -> PLANNING
            3L -> IN_PROGRESS
            4L -> DONE
            else -> throw entityMissing("WorkflowAO", id)
        }
    }
}
