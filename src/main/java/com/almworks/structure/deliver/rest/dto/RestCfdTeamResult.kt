/*
 * Carries one team's CFD result as a JSON DTO, which Jackson can also rebuild through the
 * annotated constructor. The Factory builds it from the domain CfdTeamResult. It turns the status
 * into its string name and maps the nested team params and completion date into their REST forms.
 * It copies every other field unchanged.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.domain.CfdTeamResult
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestCfdTeamResult
@JsonCreator constructor(
        @JsonProperty("status") val status: String,
        @JsonProperty("teamId") val teamId: Long,
        @JsonProperty("name") val name: String,
        @JsonProperty("teamParams") val teamParams: RestCfdTeamParams?,
        @JsonProperty("throughput") val throughput: Double?,
        @JsonProperty("throughputActual") val throughputActual: Double?,
        @JsonProperty("epicsActual") val epicsActual: Int?,
        @JsonProperty("epicsDone") val epicsDone: Int?,
        @JsonProperty("epicsRemaining") val epicsRemaining: Int?,
        @JsonProperty("storiesRemaining") val storiesRemaining: Int?,
        @JsonProperty("storiesPredicted") val storiesPredicted: Int?,
        @JsonProperty("storiesPerEpic") val storiesPerEpic: Int?,
        @JsonProperty("completion") val completion: RestSimulatedDate?,
        @JsonProperty("completed") val completed: Boolean,
        @JsonProperty("ignore") val ignore: Boolean,
        @JsonProperty("historicalThroughput") val historicalThroughput: Double?)
{
    companion object Factory {
        /**
         * The nested objects are optional: a null teamParams or completion in the model stays null
         * here, and only non-null values are converted.
         */
        fun fromModel(model: CfdTeamResult): RestCfdTeamResult {

            // The model status is converted by cfdStatusToName, so the JSON "status" field always
            // holds a string.
            val status = cfdStatusToName(model.status)
            val teamParams = model.teamParams?.let { RestCfdTeamParams.fromModel(it) }
            val completion = model.completion?.let { RestSimulatedDate.fromModel(it) }

            // Named arguments keep the many nullable Int and Double values from being swapped by
            // position, since the compiler would not catch such a mix-up.
            return RestCfdTeamResult(status = status,
                    teamId = model.teamId,
                    name = model.name,
                    teamParams = teamParams,
                    throughput = model.throughput,
                    throughputActual = model.throughputActual,
                    epicsActual = model.epicsActual,
                    epicsDone = model.epicsDone,
                    epicsRemaining = model.epicsRemaining,
                    storiesRemaining = model.storiesRemaining,
                    storiesPredicted = model.storiesPredicted,
                    storiesPerEpic = model.storiesPerEpic,
                    completion = completion,
                    completed = model.completed,
                    ignore = model.ignore,
                    historicalThroughput = model.historicalThroughput
            )
        }
    }

}
