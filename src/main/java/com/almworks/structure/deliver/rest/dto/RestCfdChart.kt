/*
 * Wraps a domain CfdChart for JSON. Each series is exposed under a string name, and the timestamps
 * are passed through unchanged.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.domain.CfdChart
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestCfdChart @JsonCreator constructor(
        @get:JsonProperty("series")
        @param:JsonProperty("series")
        val series: Map<String /* series-name */, List<Int>?>,
        @get:JsonProperty("timestamps")
        @param:JsonProperty("timestamps")
        val timestamps: List<Long>
) {
    companion object Factory {
        /**
         * Each SeriesType maps to a distinct name, so mapKeys keeps every series. The value lists
         * are passed through as they are.
         */
        fun fromModel(model: CfdChart) = RestCfdChart(
                series = model.series.mapKeys { seriesTypeToName(it.key) },
                timestamps = model.timestamps
        )
    }
}
