/*
 * Renders the planned parameters of each team, namely weekly throughput, epics and average per
 * epic, as one row per team id.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.system.TableBuilder
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row

class TeamParamsTable : (TableBuilder<Map.Entry<Long, CfdTeamParams>>) -> Unit {
    override fun invoke(table: TableBuilder<Map.Entry<Long, CfdTeamParams>>) {
        table.header("Team", "Throughput", "Epics", "StoriesAdj", "Ignore")
        // The Ignore column shows Y only when the flag is exactly true, so false and null both
        // leave it blank.
        table.body { _, (teamId, teamParams) ->
            row { rowColumns(columns(teamId, teamParams.weeklyThroughputPlan, teamParams.epicsPlan, teamParams.averagePerEpicPlan, if (teamParams.ignore == true) "Y" else "")) }
        }

    }
}
