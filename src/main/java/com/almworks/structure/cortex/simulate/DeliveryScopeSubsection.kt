package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdDeliveryScope
import com.almworks.structure.cortex.system.Tracer
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row

internal class DeliveryScopeSubsection(private val deliveryScope: CfdDeliveryScope, private val teamNameResolver: (Long) -> String) : (Tracer) -> Unit {
  override fun invoke(subsection: Tracer) {
    subsection.log("Delivery: %s", deliveryScope.name)
    subsection.subsection("Teams:") {
      this.table(deliveryScope.teams) {
        header("Id", "Team")
        body { _, teamId ->
          row { rowColumns(columns(teamId, teamNameResolver(teamId))) }
        }
      }
    }
    subsection.log("training days: " + deliveryScope.delivery.cfdParams.trainingDays)

    // Stories are grouped by epic id once here, and the same map is handed to all three epic
    // dumps.
    val stories = deliveryScope.stories.groupBy { it.epicId }

    subsection.subsection("Groomed Epics: %d", deliveryScope.groomedEpics.size) { dumpEpics(deliveryScope.groomedEpics, stories) }
    subsection.subsection("Todo Epics: %d", deliveryScope.todoEpics.size) { dumpEpics(deliveryScope.todoEpics, stories) }
    subsection.subsection("Done Epics: %d", deliveryScope.doneEpics.size) { dumpEpics(deliveryScope.doneEpics, stories) }
    subsection.dumpTeamParams(deliveryScope.delivery.cfdParams.teamParams)
  }
}
