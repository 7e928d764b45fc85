/*
 * Fills a table builder with one row per map entry, team id then average story count; a null
 * average goes to columns unchanged.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.system.TableBuilder
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row

internal object TeamAverageStoriesTable : (TableBuilder<Map.Entry<Long, Int?>>) -> Unit {
  override fun invoke(table: TableBuilder<Map.Entry<Long, Int?>>) {
    table.header("Team", "Average # Stories")
    table.body { _, (teamId, avgPerEpic) ->
      row { rowColumns(columns(teamId, avgPerEpic)) }
    }
  }
}
