/*
 * Carries delivery parameters between JSON and the service layer. fromModel turns a domain
 * CfdDeliveryParams into fields holding epoch milliseconds, and toProps passes a received DTO on
 * as CfdDeliveryParamsProps.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.domain.CfdDeliveryParams
import com.almworks.structure.deliver.service.CfdDeliveryParamsProps
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestCfdDeliveryParams @JsonCreator constructor(
        @get:JsonProperty("targetDate")
        @param:JsonProperty("targetDate")
        val targetDate: Long?,
        @get:JsonProperty("trainingDays")
        @param:JsonProperty("trainingDays")
        val trainingDays: Int?,
        @get:JsonProperty("gracePeriodPercent")
        @param:JsonProperty("gracePeriodPercent")
        val gracePeriodPercent: Int?,
        @get:JsonProperty("chartStartDate")
        @param:JsonProperty("chartStartDate")
        val chartStartDate: Long?
) {
    companion object Factory {
        /**
         * targetDate is always converted, but chartStartDate is converted only when present. A
         * missing start date therefore reaches the JSON as null.
         */
        fun fromModel(model: CfdDeliveryParams): RestCfdDeliveryParams = RestCfdDeliveryParams(
                targetDate = model.targetDate.toEpochMilli(),
                trainingDays = model.trainingDays,
                gracePeriodPercent = model.gracePeriodPercent,
                chartStartDate = model.chartStartDate?.toEpochMilli()
        )
        /**
         * Fields are copied one for one, so nulls from the request reach CfdDeliveryParamsProps
         * unchanged. No defaults are filled in and no ranges are checked here.
         */
        fun toProps(dto: RestCfdDeliveryParams): CfdDeliveryParamsProps = CfdDeliveryParamsProps(
                targetDate = dto.targetDate,
                trainingDays = dto.trainingDays,
                gracePeriodPercent = dto.gracePeriodPercent,
                chartStartDate = dto.chartStartDate
        )
    }
}
