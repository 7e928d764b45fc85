package com.almworks.structure.cortex.simulate

/**
 * series [timePoints]: [list of timestamps], sorted
 * series [series]: [list of data series] (map), each one of them of the same size as [timePoints]
 */
data class FlowSeries<State>(val timePoints: List<Long>, val series: Map<State, List<Int>>) {
  val lastState: Map<State, Int>?
    get() = if (timePoints.isEmpty()) null else series.mapValues { it.value.last() }

  fun getStateAt(t: Long): Map<State, Int> {
    // Relies on timePoints being sorted. A time before the first point yields an empty map.
    val i = timePoints.indexOfLast { it <= t }
    return if (i < 0) emptyMap<State, Int>() else series.mapValues { it.value[i] }
  }

  /**
   * reduces the series by cutting out the leading points that lie before [cutoff];
   * if [cutoff] is not itself a time point, the state at [cutoff] is prepended as the first point
   */
  fun cutLead(cutoff: Long): FlowSeries<State> {
    val index = timePoints.indexOfFirst { it >= cutoff }
    // Index 0 means nothing lies before cutoff, and -1 means every point does; both return this
    // unchanged.
    if (index > 0 && index < timePoints.size) {
      val newPoints = timePoints.subList(index, timePoints.size)
      val newSeries = series.mapValues { it.value.subList(index, it.value.size) }

      return if (cutoff != newPoints[0]) {
        // Index > 0, so this takes the values of the last point before cutoff: points [10, 20, 30]
        // cut at 25 give [25, 30], where 25 carries the values of 20.
        val state = getStateAt(cutoff)
        FlowSeries(
            listOf(cutoff) + newPoints,
            newSeries.mapValues { listOf(state.getOrDefault(it.key, 0)) + it.value }
        )
      } else {
        FlowSeries(newPoints, newSeries)
      }
    }
    return this
  }
}
