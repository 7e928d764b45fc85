/*
 * Moves a team's plan values and ignore flag between CfdTeamParams, this JSON DTO and
 * CfdTeamParamsProps. fromModel builds the DTO, and toProps converts a DTO, including one Jackson
 * built, into props.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.deliver.service.CfdTeamParamsProps
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

/**
 * Each JSON key equals its property name, so the same shape is read through the constructor and
 * written through the getters.
 */
class RestCfdTeamParams @JsonCreator constructor(
        @param:JsonProperty("weeklyThroughputPlan")
        @get:JsonProperty("weeklyThroughputPlan")
        val weeklyThroughputPlan: Double?,
        @param:JsonProperty("epicsPlan")
        @get:JsonProperty("epicsPlan")
        val epicsPlan: Int?,
        @param:JsonProperty("averagePerEpicPlan")
        @get:JsonProperty("averagePerEpicPlan")
        val averagePerEpicPlan: Int?,
        @param:JsonProperty("ignore")
        @get:JsonProperty("ignore")
        val ignore: Boolean?
) {
    companion object Factory {
        fun fromModel(model: CfdTeamParams): RestCfdTeamParams =
                RestCfdTeamParams(model.weeklyThroughputPlan, model.epicsPlan, model.averagePerEpicPlan, model.ignore)

        /**
         * Arguments are passed by position, so this order has to match the CfdTeamParamsProps
         * constructor parameters.
         */
        fun toProps(dto: RestCfdTeamParams): CfdTeamParamsProps =
                CfdTeamParamsProps(dto.weeklyThroughputPlan, dto.epicsPlan, dto.averagePerEpicPlan, dto.ignore)
    }
}
