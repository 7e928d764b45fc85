/*
 * Writes diagnostic traces of a simulation's inputs and intermediate models through a Tracer. It
 * covers loader attributes, the delivery scope, epics grouped by state with their stories, and
 * per-team intervals, throughput, averages, parameters, trained history models, flows, completion
 * intervals and charts. Most entry points open a named subsection and then pass the body either to
 * a table row renderer or to a subsection object, which is invoked with the current tracer. The
 * one-line helpers at the end log single warning messages.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.cortex.domain.CfdDeliveryScope
import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.domain.Epic
import com.almworks.structure.cortex.domain.IssueLoaderProfile
import com.almworks.structure.cortex.domain.IssueState
import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.system.Tracer
import com.almworks.structure.cortex.system.columns
import com.almworks.structure.cortex.system.row

/**
 * Each id is rendered as "[id] name" when the map knows it, else as "[id]", and the results are
 * joined with commas; for example, ids 1 and 2 with only 1 mapped to Bug give "[1] Bug, [2]". An
 * empty collection yields the caller's placeholder instead.
 */
private fun Collection<String>.toNamesString(idToNameMap: Map<String, String>, empty: String): String =
  if (isEmpty()) empty else joinToString(", ") { id -> idToNameMap.get(id)?.let { name -> "[$id] $name" } ?: "[$id]" }

internal fun Tracer.dumpInputParameters(readerProfile: IssueLoaderProfile, issueTypes: Map<String, String>,
                                        resolutions: Map<String, String>) = subsection("parameters") {
  subsection("attributes") {
    // Attribute details are logged only for a StructureReaderConfig profile; any other profile
    // leaves the "attributes" subsection empty.
    if (readerProfile is StructureReaderConfig) {
      log("When Appeared: ${readerProfile.whenAppearedAttributeSpec}")
      log("When Started: ${readerProfile.whenWorkStartedAttributeSpec}")
      log("When Completed: ${readerProfile.whenCompletedAttributeSpec}")
      log("Estimation: ${readerProfile.estimationIssueTypes.toNamesString(issueTypes, "(none)")}")
      log("Scope: ${readerProfile.scopeIssueTypes.toNamesString(issueTypes, "(none)")}")
      // Unlike the issue type lists, an empty resolution list is printed as "(all)".
      log("Done resolutions: ${readerProfile.workDoneResolutions.toNamesString(resolutions, "(all)")}")
    }
  }
}

internal fun Tracer.dumpDeliveryScope(
    deliveryScope: CfdDeliveryScope,
    teamNameResolver: (Long) -> String
) {
  subsection("Delivery Scope") { deliveryScopeSection(deliveryScope, teamNameResolver) }
}

internal fun Tracer.dumpEpics(epics: Collection<Epic>, stories: Map<ItemIdentity?, List<Story>>)
    = epics.forEach { epic ->
  subsection("Epic %s team:%s state:%s #stories:%d", epic.friendlyId, epic.teamId, epic.state, epic.storiesCount) { dumpStories(stories[epic.id]) }
}

internal fun Tracer.dumpStories(stories: Collection<Story>?) {
  // A null or empty list returns before a table is opened, so no header row is printed.
  if (stories == null || stories.isEmpty()) return
  table(stories) {
    header(" ", "Story", "Team", "Appeared", "In Progress", "Done", "W", "Type")
    options(stories.size, true)
    body { _, story ->
      row {
        // Two marker columns flag stories: "!" when isConsistent is false and "N" under W when
        // isWorkDone is false. The timestamp calls are qualified with this@dumpStories so they
        // reach the outer Tracer's timestamp from inside the table and row builders.
        rowColumns(columns(
            if (!story.isConsistent) "!" else "",
            story.friendlyId,
            story.teamId,
            this@dumpStories.timestamp(story.whenAppeared),
            this@dumpStories.timestamp(story.whenWorkStarted),
            this@dumpStories.timestamp(story.whenCompleted),
            if (!story.isWorkDone) "N" else "",
            story.type
        ))
      }
    }
  }
}

internal fun dumpEpicMap(tracer: Tracer, epicMap: Map<IssueState, Collection<Epic>>, stories: Collection<Story>) = with(tracer) {
  // Stories with a null epicId are grouped under the null key, which the final "Abandoned stories"
  // subsection dumps.
  val storiesMap = stories.groupBy { it.epicId }
  // Sums epic counts across every state; for example, 3 epics in one state and 2 in another log a
  // total of 5.
  val total = epicMap.values.sumBy { it.size }
  log("Total Epics: %d", total)
  epicMap.forEach { (state, epics) ->
    subsection("State:%s", state) { dumpEpics(epics, storiesMap) }
  }
  subsection("Abandoned stories") { dumpStories(storiesMap[null]) }
}

internal fun Tracer.dumpTeamIntervals(name: String, teamIntervals: Map<Long, List<Long>>) {
  subsection(name) {
    table(teamIntervals.entries, teamIntervalRow)
  }
}

internal fun Tracer.dumpTeamAverageThroughput(name: String, teamThroughput: Map<Long, Double?>) {
  subsection(name) {
    // The throughput row renderer is built per call and receives the tracer that is in scope
    // inside the subsection.
    table(teamThroughput.entries, teamThroughputRow(this))
  }
}

internal fun dumpTeamAverageStories(tracer: Tracer, teamAverageStoriesPerEpic: Map<Long, Int?>) = with(tracer) {
  subsection("Average Stories Per Epic") {
    table(teamAverageStoriesPerEpic.entries, teamAverageStoriesRow)
  }
}

/**
 * Groups stories by teamId and delegates to the map overload; within each team the stories keep
 * their input order.
 */
internal fun Tracer.dumpTeamStories(name: String, stories: Collection<Story>) =
    dumpTeamStories(name, stories.groupBy { it.teamId })

internal fun Tracer.dumpTeamStories(name: String, stories: Map<Long, Collection<Story>>) {
  subsection(name) {
    stories.forEach { (teamId, stories) ->
      subsection("Team: %s, Stories: %d", teamId, stories.size) { teamStoriesSection(stories) }
    }
  }
}

internal fun Tracer.dumpTeamParams(paramsMap: Map<Long, CfdTeamParams>) {
  // An empty map logs a single line and returns without opening a subsection.
  if (paramsMap.isEmpty()) {
    log("No team parameters")
    return
  }

  subsection("Parameters for teams: ") {
    table(paramsMap.entries, teamParamsRow)
  }
}

internal fun Tracer.dumpTeamHistory(teamParams: Map<Long, CfdTeamParams>, historyModel: Map<Long, TeamHistoryModel>) {
  // Unlike dumpTeamParams, the history table is logged at the current level with no enclosing
  // subsection.
  if (historyModel.isEmpty()) {
    log("!!! No history data for teams")
  } else {
    log("Trained models for teams:")
    table(historyModel.entries, teamHistoryRow)
  }
}

internal fun Tracer.dumpTeamFlows(name: String, flows: Map<Long, DiffFlowModel<SeriesType>>) {
  subsection(name) {
    flows.forEach { (team, dfm) ->
      subsection("Team:%s", team) { teamFlowSection(dfm) }
    }
  }
}

internal fun Tracer.dumpCompletionIntervals(completionIntervals: List<Int>, deviation: Int, now: Long) {
  // The heading shows the deviation converted with hours().
  subsection("Completion intervals (deviation +/- %s)", hours(deviation.toDouble())) {
    completionIntervalsSection(completionIntervals, now)
  }
}

internal fun Tracer.dumpChart(name: String, series: FlowSeries<SeriesType>)
    = subsection(name) { chartSection(series) }

private fun Tracer.deliveryScopeSection(deliveryScope: CfdDeliveryScope, teamNameResolver: (Long) -> String) =
  DeliveryScopeSubsection(deliveryScope, teamNameResolver)(this)
/**
 * Row renderers stored in vals are created once, when the file's properties are initialised, and
 * reused by every call.
 */
private val teamIntervalRow = TeamIntervalsTable()
private fun teamThroughputRow(subsection: Tracer) = TeamAverageThroughputTable(subsection)
private val teamAverageStoriesRow = TeamAverageStoriesTable
private fun Tracer.teamStoriesSection(stories: Collection<Story>) = TeamStoriesSubsection(stories)(this)
private val teamParamsRow = TeamParamsTable()
private val teamHistoryRow = TeamHistoryTable()
private fun Tracer.teamFlowSection(dfm: DiffFlowModel<SeriesType>) = TeamFlowsSubsections(dfm)(this)
private fun Tracer.completionIntervalsSection(completionIntervals: List<Int>, now: Long) =
  CompletionIntervalsSubsection(completionIntervals, now)(this)
private fun Tracer.chartSection(series: FlowSeries<SeriesType>) = DumpChartSubsection(series)(this)

/**
 * The two flow traces differ only in the subsection title passed to dumpTeamFlows.
 */
internal fun Tracer.teamFlowsTrace(teamFlows: Map<Long, DiffFlowModel<SeriesType>>) = dumpTeamFlows("Team Flows", teamFlows)

internal fun Tracer.simulatedTeamFlowsTrace(teamFlows: Map<Long, DiffFlowModel<SeriesType>>) =
  dumpTeamFlows("Simulated Team Flows", teamFlows)

internal fun Tracer.teamFlowSeriesTrace(overallSeries: FlowSeries<SeriesType>, teamSeries: Map<Long, FlowSeries<SeriesType>>) {
  dumpChart("Overall Chart", overallSeries)
  // The overall chart is dumped first, then one chart per team in the map's iteration order.
  teamSeries.forEach { (teamId, series) -> dumpChart("Chart for team $teamId", series) }
}

internal fun Tracer.scopeHistoryTrace(scope: CfdDeliveryScope, historyModel: Map<Long, TeamHistoryModel>) =
  dumpTeamHistory(scope.delivery.cfdParams.teamParams, historyModel)

internal fun Tracer.averagePerEpicTrace(teamId: Long) =
  log("! No historical Epic data outside the delivery for the team (#%s), the delivery's own average is used", teamId)

internal fun Tracer.noTeamHistoryTrace(teamId: Long) =
  log("!!! No historical Epic data for the team (#%s), average per epic defaults to 1", teamId)

internal fun Tracer.teamHistoryMessagesTrace(teamHistory: TeamHistoryModel) =
  subsection("Team history messages") { teamHistory.messages.forEach { log("%s %s: %s", it.severity, it.code, it.message) } }

internal fun Tracer.throughputTrace(messageText: String) = log("! %s", messageText)

internal fun Tracer.orphanIssuesTrace(noTeamEpicsCount: Int, noTeamStoriesCount: Int) =
  log("! %d epics and %d stories don't belong to any team", noTeamEpicsCount, noTeamStoriesCount)
