/*
 * Describes a delivery with its issue source, workflow status, CFD parameters and owner; the
 * default workflow status id is BACKLOG's, which is 1.
 */
package com.almworks.structure.cortex.domain

import com.almworks.jira.structure.api.permissions.PermissionSubject
import java.time.Instant

class Delivery(
    override var id: Long?,
    val name: String,

    override val issueSource: IssueSourceConfig,
    val status: DeliveryWorkflowItem,
    val cfdParams: CfdDeliveryParams,

    val dateDelivered: Instant?,
    val leadKey: String?,

    val owner: PermissionSubject
) : Entity, DeliverySecurityInfo {
    /**
     * Reports 0 while id is null, so security checks always get a value.
     */
    override val deliveryId: Long
        get() = id ?: 0L
}

val DEFAULT_WORKFLOW_STATUS_ID = DeliveryWorkflow.BACKLOG.id!!
