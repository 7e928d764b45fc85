/*
 * Renders a flow series as a table with one row per time point, showing the date and the story and
 * bug counts for each of the six series types.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.system.Tracer
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row

internal class DumpChartSubsection(private val series: FlowSeries<SeriesType>) : (Tracer) -> Unit {
  override fun invoke(subsection: Tracer) {
    subsection.table(series.timePoints) {
      header("Timestamp", "S.Todo", "S.In Progress", "S.Done", "Bugs Todo", "Bugs In Progress", "Bugs Done")
      options(series.timePoints.size, true)
      body { index, _ ->
        row {
          // %tF formats the time point as year-month-day; a series type missing from the map
          // leaves its cell empty, while present series are read at the time point's index.
          rowColumns(columns(String.format("%tF", series.timePoints[index]),
            series.series[SeriesType.STORY_TODO]?.get(index) ?: "",
            series.series[SeriesType.STORY_IN_PROGRESS]?.get(index) ?: "",
            series.series[SeriesType.STORY_DONE]?.get(index) ?: "",
            series.series[SeriesType.BUG_TODO]?.get(index) ?: "",
            series.series[SeriesType.BUG_IN_PROGRESS]?.get(index) ?: "",
            series.series[SeriesType.BUG_DONE]?.get(index) ?: ""))
        }
      }
    }
  }
}
