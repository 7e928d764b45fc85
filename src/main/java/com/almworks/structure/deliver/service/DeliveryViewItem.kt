/*
 * Holds one delivery's display data as an immutable value, such as its workflow status, schedule
 * dates, throughput, lead and the viewer's permission level.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.structure.cortex.domain.CfdStatus
import com.almworks.structure.cortex.domain.DeliverySecurityInfo
import com.almworks.structure.cortex.domain.DeliveryWorkflowItem
import com.almworks.structure.cortex.domain.IssueSourceConfig
import com.almworks.structure.cortex.simulate.StatusLight
import java.time.Instant

/**
 * Implements DeliverySecurityInfo through the overriding deliveryId and issueSource properties;
 * each nullable field may be absent, and equality and copy come from the data class.
 */
data class DeliveryViewItem(
    override val deliveryId: Long,
    val name: String,
    val status: DeliveryWorkflowItem,
    override val issueSource: IssueSourceConfig,
    val issueSourceText: String?,
    val cfdStatus: CfdStatus?,
    val statusLight: StatusLight?,
    val targetDate: Instant?,
    val trendingDate: Instant?,
    val cumulativeThroughput: Double?,
    val dateDelivered: Instant?,
    val leadKey: String?,
    val ownerString: String?,
    val permissionLevel: PermissionLevel
) : DeliverySecurityInfo
