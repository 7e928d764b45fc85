/*
 * Reduces a Structure, Delivery or RapidView to an id-and-name pair for JSON. Three overloads are
 * chosen at compile time by argument type.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.jira.structure.api.structure.Structure
import com.almworks.structure.commons.agile.RapidView
import com.almworks.structure.cortex.domain.Delivery
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

/**
 * Both properties are nullable, so Jackson can build an instance from JSON that omits either
 * field.
 */
class RestNamedEntity @JsonCreator constructor(
        @JsonProperty("id") val id: Long?,
        @JsonProperty("name") val name: String?
) {
    companion object Factory {
        fun fromModel(structure: Structure) = RestNamedEntity(
                id = structure.id,
                name = structure.name
        )

        fun fromModel(delivery: Delivery) = RestNamedEntity(
                id = delivery.id,
                name = delivery.name
        )

        fun fromModel(rapidView: RapidView) = RestNamedEntity(
                id = rapidView.id,
                name = rapidView.name
        )
    }
}
