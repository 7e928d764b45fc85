/*
 * Maps deliveries between the domain model and JSON in both directions. fromModel builds the DTO
 * sent to clients, and toProps turns an incoming DTO into DeliveryProps for the service layer.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.DEFAULT_WORKFLOW_STATUS_ID
import com.almworks.structure.cortex.domain.getDisplayText
import com.almworks.structure.deliver.service.DeliveryProps
import com.atlassian.jira.util.I18nHelper
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestDelivery @JsonCreator constructor(
        @JsonProperty(RestFields.ID) val id: Long?,
        @JsonProperty(RestFields.NAME) val name: String?,
        @JsonProperty(RestFields.ISSUE_SOURCE) val issueSource: RestIssueSourceConfig?,
        @JsonProperty(RestFields.STATUS_ID) val statusId: Long?,
        @JsonProperty("cfdParams") val cfdParams: RestCfdDeliveryParams?,
        @JsonProperty(RestFields.DATE_DELIVERED) val dateDelivered: Long?,
        @JsonProperty(RestFields.DELIVERY_LEAD) val lead: RestUser?) {

    companion object Factory {
        /**
         * The issue source is sent with display text built from the structure manager and i18n
         * helper. A status without an id falls back to DEFAULT_WORKFLOW_STATUS_ID. The delivered
         * date is sent as epoch milliseconds. The lead is looked up in restUserCache only when the
         * model has a lead key.
         */
        fun fromModel(model: Delivery, structureManager: StructureManager, i18nHelper: I18nHelper, restUserCache: Cache<String, RestUser>): RestDelivery {
            val leadKey = model.leadKey

            return RestDelivery(
                    model.id,
                    model.name,
                    RestIssueSourceConfig.fromModelWithDisplayName(model.issueSource, model.issueSource.getDisplayText(structureManager, i18nHelper)),
                    model.status.id ?: DEFAULT_WORKFLOW_STATUS_ID,
                    RestCfdDeliveryParams.fromModel(model.cfdParams),
                    model.dateDelivered?.toEpochMilli(),
                    if (leadKey == null) null else restUserCache[leadKey]
            )
        }

        /**
         * Only name, issue source, CFD params and the lead's userKey are carried over, so id,
         * statusId and dateDelivered from the client are ignored. Absent parts stay null.
         */
        fun toProps(dto: RestDelivery): DeliveryProps {
            return DeliveryProps(
                    dto.name,
                    dto.issueSource?.let { RestIssueSourceConfig.toProps(it) },
                    dto.cfdParams?.let { RestCfdDeliveryParams.toProps(it) },
                    dto.lead?.userKey
            )
        }
    }
}
