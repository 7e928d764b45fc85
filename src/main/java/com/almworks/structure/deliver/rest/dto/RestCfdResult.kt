package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.domain.CfdResult
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

/**
 * Dates are epoch milliseconds. Both team maps are keyed by team id, and their values may be null.
 */
class RestCfdResult @JsonCreator constructor(
        @get:JsonProperty("status")
        @param:JsonProperty("status")
        val status: String,
        @get:JsonProperty("overallChart")
        @param:JsonProperty("overallChart")
        val overallChart: RestCfdChart,
        @get:JsonProperty("completion")
        @param:JsonProperty("completion")
        val completion: RestSimulatedDate?,
        @get:JsonProperty("teamCharts")
        @param:JsonProperty("teamCharts")
        val teamCharts: Map<Long /* team-id */, RestCfdChart?>,
        @get:JsonProperty("teamResults")
        @param:JsonProperty("teamResults")
        val teamResults: Map<Long /* team-id */, RestCfdTeamResult?>,
        @get:JsonProperty("originDate")
        @param:JsonProperty("originDate")
        val originDate: Long,
        @get:JsonProperty("targetDate")
        @param:JsonProperty("targetDate")
        val targetDate: Long,
        @get:JsonProperty("graceTargetDate")
        @param:JsonProperty("graceTargetDate")
        val graceTargetDate: Long?,
        @get:JsonProperty("messages")
        @param:JsonProperty("messages")
        val messages: List<RestCfdMessage>,
        @get:JsonProperty("trace")
        @param:JsonProperty("trace")
        val trace: String?
) {
    companion object Factory {
        /**
         * Each nested part is converted by its own DTO factory. A null completion or
         * graceTargetDate stays null, and mapValues keeps every team id. toEpochMilli throws
         * ArithmeticException for instants outside the long millisecond range.
         */
        fun fromModel(model: CfdResult) = RestCfdResult(
                status = cfdStatusToName(model.status),
                overallChart = RestCfdChart.Factory.fromModel(model.overallChart),
                completion = model.completion?.let(RestSimulatedDate.Factory::fromModel),
                teamCharts = model.teamCharts.mapValues { RestCfdChart.Factory.fromModel(it.value) },
                teamResults = model.teamResults.mapValues { RestCfdTeamResult.Factory.fromModel(it.value) },
                originDate = model.originDate.toEpochMilli(),
                targetDate = model.targetDate.toEpochMilli(),
                graceTargetDate = model.graceTargetDate?.toEpochMilli(),
                messages = model.messages.map(RestCfdMessage.Factory::fromModel),
                trace = model.trace
        )
    }
}
