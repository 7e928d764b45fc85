package com.almworks.structure.cortex.domain

/**
 * Main Delivery characteristics used to check security rules.
 */
interface DeliverySecurityInfo {
    /**
     * Delivery reports 0 here until it has an id.
     */
    val deliveryId: Long
    val issueSource: IssueSourceConfig
}
