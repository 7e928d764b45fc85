/*
 * Carries a simulated date's mean and deviation as a JSON object, built from a SimulatedDate by
 * fromModel or read back through the annotated constructor.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.simulate.SimulatedDate
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestSimulatedDate @JsonCreator constructor(
        @param:JsonProperty("mean") @get:JsonProperty("mean")
        val mean: Long,
        @param:JsonProperty("deviation") @get:JsonProperty("deviation")
        val deviation: Long) {
    companion object Factory {
        fun fromModel(model: SimulatedDate) = RestSimulatedDate(
                model.mean,
                model.deviation)
    }
}
