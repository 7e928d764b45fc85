/*
 * Renders one row per team id holding only the count of its recorded intervals, not their values,
 * and sets no header row.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.system.TableBuilder
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row

class TeamIntervalsTable : (TableBuilder<Map.Entry<Long, List<Long>>>) -> Unit {
    override fun invoke(table: TableBuilder<Map.Entry<Long, List<Long>>>) {
        table.body { _, (teamId, intervals) ->
            row { rowColumns(columns(teamId, intervals.size)) }
        }
    }
}
