/*
 * Renders one row per team id with its historical weekly throughput to one decimal and its average
 * per epic.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.system.TableBuilder
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row

class TeamHistoryTable : (TableBuilder<Map.Entry<Long, TeamHistoryModel>>) -> Unit {
    override fun invoke(table: TableBuilder<Map.Entry<Long, TeamHistoryModel>>) {
        table.header("TeamId", "Throughput", "Average Per Epic")
        table.body { _, (teamId, thm) ->
            row {
                // A missing average per epic prints as a dash instead of null.
                rowColumns(
                        columns(teamId, String.format("%.1f", thm.throughput.weeklyThroughput), thm.averagePerEpic?.toString() ?: "-"))
            }
        }
    }
}
