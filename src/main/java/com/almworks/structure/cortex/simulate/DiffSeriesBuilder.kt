/*
 * Mutable, time-sorted series in which increments at the same time are summed; build takes a
 * snapshot.
 */
package com.almworks.structure.cortex.simulate

import java.util.Collections
import java.util.NavigableMap
import java.util.TreeMap

class DiffSeriesBuilder() : DiffSeries {
    override val data: NavigableMap<Long, Int> = TreeMap()

    /**
     * Copying into a new TreeMap keeps later add calls from changing an already built series.
     */
    fun build(): ImmutableDiffSeries = ImmutableDiffSeries(Collections.unmodifiableNavigableMap(TreeMap(data)))

    fun add(time: Long, increment: Int) {
        // Adding +1 and then -1 at the same time leaves an entry of 0 rather than removing the
        // key.
        data.merge(time, increment, Int::plus)
    }

    fun merge(another: DiffSeries) {
        another.data.forEach { time, increment ->
            add(time, increment)
        }
    }

    override fun toString(): String = "DiffSeriesBuilder($data)"

    constructor(series: DiffSeries) : this() {
        data.putAll(series.data)
    }
}
