/*
 * Holds the JSON property names shared by the delivery DTOs, as compile-time constants so they can
 * be used inside @JsonProperty annotations.
 */
package com.almworks.structure.deliver.rest.dto

class RestFields {
    companion object {
        const val ID = "id"
        const val NAME = "name"
        const val STATUS_ID = "statusId"
        const val ISSUE_SOURCE = "issueSource"
        const val CFD_STATUS = "cfdStatus"
        const val STATUS_LIGHT = "statusLight"
        const val TARGET_DATE = "targetDate"
        const val TRENDING_DATE = "trendingDate"
        const val CUMULATIVE_THROUGHPUT = "cumulativeThroughput"
        const val DELIVERIES = "deliveries"
        const val DATE_DELIVERED = "dateDelivered"
        const val DELIVERY_LEAD = "lead"
    }
}
