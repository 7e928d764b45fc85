/*
 * Converts a service-layer delivery view item into a JSON record for the REST API, and lets
 * Jackson rebuild one from JSON. The Factory companion maps each model field in one pass. Instants
 * become epoch milliseconds, status values become strings, the lead key is resolved through a
 * shared user cache, and the permission level is reduced to a single edit flag.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.cortex.domain.DEFAULT_WORKFLOW_STATUS_ID
import com.almworks.structure.cortex.simulate.StatusLight
import com.almworks.structure.deliver.service.DeliveryViewItem
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

/**
 * Wire values for the two status lights that have names; any other light is sent as null.
 */
private const val LIGHT_GREEN = "green"
private const val LIGHT_RED = "red"

class RestDeliveryViewItem @JsonCreator constructor(
        @JsonProperty(RestFields.ID) val id: Long,
        @JsonProperty(RestFields.NAME) val name: String,
        @JsonProperty(RestFields.STATUS_ID) val statusId: Long,
        @JsonProperty(RestFields.ISSUE_SOURCE) val issueSource: RestIssueSourceConfig,
        @JsonProperty(RestFields.CFD_STATUS) val cfdStatus: String?,
        @JsonProperty(RestFields.STATUS_LIGHT) val statusLight: String?,
        @JsonProperty(RestFields.TARGET_DATE) val targetDate: Long?,
        @JsonProperty(RestFields.TRENDING_DATE) val trendingDate: Long?,
        @JsonProperty(RestFields.CUMULATIVE_THROUGHPUT) val cumulativeThroughput: Double?,
        @JsonProperty(RestFields.DATE_DELIVERED) val dateDelivered: Long?,
        @JsonProperty(RestFields.DELIVERY_LEAD) val lead: RestUser?,
        @JsonProperty("permissions") val permissions: RestDeliveryPermissions
) {
    companion object Factory {
        /**
         * statusId falls back to DEFAULT_WORKFLOW_STATUS_ID when the model status has no id, so it
         * is never null here. restUserCache is consulted only when leadKey is non-null; a null key
         * gives a null lead without a cache lookup. cfdStatus is converted by cfdStatusToName only
         * when present.
         */
        fun fromModel(item: DeliveryViewItem, restUserCache: Cache<String, RestUser>): RestDeliveryViewItem {
            // editDelivery is true exactly when the item's permission level includes EDIT
            // according to PermissionLevel.includes.
            val permissions = RestDeliveryPermissions(
                    editDelivery = item.permissionLevel.includes(PermissionLevel.EDIT)
            )

            return RestDeliveryViewItem(
                    id = item.deliveryId,
                    name = item.name,
                    statusId = item.status.id ?: DEFAULT_WORKFLOW_STATUS_ID,
                    issueSource = RestIssueSourceConfig.fromModelWithDisplayName(item.issueSource, item.issueSourceText),
                    cfdStatus = item.cfdStatus?.let { cfdStatusToName(it) },
                    statusLight = statusLightToName(item.statusLight),
                    targetDate = item.targetDate?.toEpochMilli(),
                    trendingDate = item.trendingDate?.toEpochMilli(),
                    cumulativeThroughput = item.cumulativeThroughput,
                    dateDelivered = item.dateDelivered?.toEpochMilli(),
                    lead = item.leadKey?.let{ leadKey -> restUserCache.get(leadKey) },
                    permissions = permissions
            )
        }
        
        /**
         * GREEN gives "green" and RED gives "red"; null or any other StatusLight value gives null.
         */
        private fun statusLightToName(statusLight: StatusLight?): String? {
            return when(statusLight) {
                StatusLight.GREEN -> LIGHT_GREEN
                StatusLight.RED -> LIGHT_RED
                else -> null
            }
        }
    }
}
