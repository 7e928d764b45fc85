/*
 * Carries a team's metrics as a Jackson DTO. The Factory copies weekly throughput and stories per
 * epic from a CfdTeamMetrics without changing them.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.domain.CfdTeamMetrics
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

/**
 * The property weeklyThroughput is read and written under the JSON key "throughput". Both values
 * are nullable, so null passes through as is.
 */
class RestCfdTeamMetrics @JsonCreator constructor(
        @param:JsonProperty("throughput")
        @get:JsonProperty("throughput")
        val weeklyThroughput: Double?,
        @param:JsonProperty("storiesPerEpic")
        @get:JsonProperty("storiesPerEpic")
        val storiesPerEpic: Int?
) {
    companion object Factory {
        fun fromModel(model: CfdTeamMetrics): RestCfdTeamMetrics =
                RestCfdTeamMetrics(model.weeklyThroughput, model.storiesPerEpic)
    }
}
