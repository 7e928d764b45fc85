/*
 * Holds one nullable workflow status; as a data class, filters with equal status compare equal.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.DeliveryWorkflowItem

data class DeliveryFilter(
        val status: DeliveryWorkflowItem?
)
