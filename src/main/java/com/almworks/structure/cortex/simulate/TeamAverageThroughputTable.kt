/*
 * Renders one row per team id, showing its average interval once through the tracer's hours
 * formatting and once as weekly throughput rounded to one decimal.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.system.TableBuilder
import com.almworks.structure.cortex.system.Tracer
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row

class TeamAverageThroughputTable(private val subsection: Tracer) : (TableBuilder<Map.Entry<Long, Double?>>) -> Unit {
    override fun invoke(table: TableBuilder<Map.Entry<Long, Double?>>) {
        table.header("Team", "Average Interval", "Throughput")
        table.body { _, (teamId, averageInterval) ->
            row { rowColumns(columns(teamId, subsection.hours(averageInterval), String.format("%.1f", averageInterval.weeklyThroughput))) }
        }
    }
}
