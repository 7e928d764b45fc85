/*
 * Time-ordered map of signed count changes per timestamp; last and lastTimePoint are null when it
 * is empty.
 */
package com.almworks.structure.cortex.simulate

import java.util.NavigableMap

interface DiffSeries {
    val data: NavigableMap<Long, Int>

    val last: Map.Entry<Long, Int>?
        get() = data.lastEntry()

    val lastTimePoint: Long?
        get() = last?.key
}
