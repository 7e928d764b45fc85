/*
 * Pairs integer lists keyed by SeriesType with a list of timestamps.
 */
package com.almworks.structure.cortex.domain

import com.almworks.structure.cortex.simulate.SeriesType

class CfdChart(
    val series: Map<SeriesType, List<Int>>,
    val timestamps: List<Long>
)
