/*
 * Dumps each state series of the flow model into its own tracer subsection, titled with the state
 * and its point count, and lists each timestamp as a date beside its increment.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.system.Tracer
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row

class TeamFlowsSubsections(private val dfm: DiffFlowModel<SeriesType>) : (Tracer) -> Unit {
    override fun invoke(tracer: Tracer) {
        dfm.series.forEach { (state, series) ->
            tracer.subsection("State:%s (%d points)", state, series.data.size) {
                // An empty series still gets a titled subsection, only without a table.
                if (series.data.isNotEmpty()) {
                    this.table(series.data.entries) {
                        header("Timestamp", "Increment")
                        options(series.data.size, true)
                        // Positive increments get an explicit plus sign, while zero and negative
                        // ones print as they are.
                        body { _, (timestamp, incr) ->
                            row { rowColumns(columns(String.format("%tF", timestamp), if (incr > 0) "+$incr" else incr.toString())) }
                        }
                    }
                }
            }
        }
    }
}
