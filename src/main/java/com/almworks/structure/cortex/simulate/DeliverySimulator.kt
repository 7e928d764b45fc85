/*
 * Turns a delivery and its issues into a CfdResult forecast. It builds the scope from the issue
 * set, trains one model per team from completed epics and stories and hands them to
 * CompletionSimulator, then joins the per-team flows into an overall chart. The scope, training
 * and flow steps all measure against the instance's `now`, which also becomes the result's origin
 * date, and they share the caller's `messages` list, which collects warnings and is returned in
 * the result. Per-team statuses decide the overall status, and only an OK overall status gets a
 * delivery completion date.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdChart
import com.almworks.structure.cortex.domain.CfdDeliveryScope
import com.almworks.structure.cortex.domain.CfdMessage
import com.almworks.structure.cortex.domain.CfdMessageCode
import com.almworks.structure.cortex.domain.CfdResult
import com.almworks.structure.cortex.domain.CfdStatus
import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.domain.CfdTeamResult
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.domain.IssueSet
import com.almworks.structure.cortex.domain.NO_TEAM
import com.almworks.structure.cortex.domain.Task
import com.almworks.structure.cortex.domain.warn
import com.almworks.structure.cortex.system.localTrace
import com.almworks.structure.cortex.system.trace
import com.almworks.structure.cortex.util.then
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Unless a value is passed, `now` is fixed once at construction, so repeated simulate calls on one
 * instance measure against the same instant.
 */
class DeliverySimulator(
    private val simulations: Int,
    private val teamNameResolver: (Long) -> String,
    private val teamHistoryDataProvider: (Long) -> TeamHistoryModel?,
    // current date
    private val now: Instant = Instant.now(),
    private val intervalEvaluator: IntervalEvaluator = IntervalEvaluator.FINISH_DATE_DIFF,
    private val distributionCreator: DistributionCreator = GeometricDistributionCreator()
) {
    /**
     * Warnings raised along the way are appended to the caller's `messages`, and the returned
     * result holds that same list.
     */
    fun simulate(delivery: Delivery, issues: IssueSet, messages: MutableList<CfdMessage>): CfdResult {
        val scope = buildDeliveryScope(delivery, issues, messages)
        val originDate = scope.now

        trace { dumpDeliveryScope(scope, teamNameResolver) }
        val simulatedResult = trainModelsAndSimulateCompletion(scope, messages)

        val teamFlows = calculateTeamFlows(scope, originDate.toEpochMilli())
        trace { teamFlowsTrace(teamFlows) }
        val simulatedTeamFlows = addSimulatedFlow(teamFlows, simulatedResult, now)
        trace { simulatedTeamFlowsTrace(simulatedTeamFlows) }
        val overallFlow = joinFlows(simulatedTeamFlows.values)
        // The overall series is trimmed by the chart start date, and team series below are trimmed
        // to its first time point so that all charts begin together; with an empty overall series,
        // null is passed.
        val overallFlowSeries = cutoffLeadBasedOnDate(
            toFlowSeries(overallFlow), delivery.cfdParams.chartStartDate, now
        )

        // Keys of 0 or below, which include NO_TEAM, get no team chart or result, but their flow
        // still entered the overall flow joined above.
        val existingTeamFlows = simulatedTeamFlows.filterKeys { it > 0 }
        val teamFlowSeries: Map<Long, FlowSeries<SeriesType>> = existingTeamFlows
            .mapValues { cutoffLeadBasedOnOverallSeries(toFlowSeries(it.value), overallFlowSeries.timePoints.firstOrNull()) }
        trace { teamFlowSeriesTrace(overallFlowSeries, teamFlowSeries) }

        val teamResults = mutableMapOf<Long, CfdTeamResult>()
        for ((teamId, diffFlow) in existingTeamFlows) {
            val sim = simulatedResult[teamId]
            // Deviation falls back to 0 when the team has no simulation result.
            val deviation = sim?.totalDurationDeviation ?: 0
            val series = teamFlowSeries[teamId]
            val completed = series != null && isCompletedAt(series, now)

            // Elvis binds tighter than `||`. A team is successful if it is already completed at
            // `now`, or if it has a simulation result whose error is false, so a team without a
            // result succeeds only by being completed.
            val successful = completed || sim?.error?.not() ?: false
            val ignore = sim?.ignore ?: false
            // An ignored team gets a completion date only if it is already completed, while a team
            // that is not ignored gets one whenever it is successful.
            val hasCompletion = ignore && completed || !ignore && successful

            // IGNORED takes precedence, then OK for successful teams; INSUFFICIENT_DATA is the
            // elvis fallback when `then` yields null.
            teamResults[teamId] = CfdTeamResult(
                status = if (ignore) CfdStatus.IGNORED else successful.then { CfdStatus.OK } ?: CfdStatus.INSUFFICIENT_DATA,
                teamId = teamId,
                name = teamNameResolver(teamId),
                teamParams = sim?.teamParams,
                throughput = getWeeklyThroughput(sim?.throughput),
                throughputActual = getWeeklyThroughput(sim?.throughputActual),
                epicsActual = sim?.epicsActual,
                epicsDone = sim?.epicsDone,
                epicsRemaining = sim?.epicsRemaining,
                storiesRemaining = sim?.let { it.existingStories + it.predictedStories },
                storiesPredicted = sim?.predictedStories,
                storiesPerEpic = sim?.storiesPerEpic,
                completion = hasCompletion.then { teamCompletionDate(diffFlow, deviation) },
                completed = completed,
                ignore = ignore,
                historicalThroughput = runCatching {
                    // An exception from the provider gives 0.0, while a team with no history or no
                    // throughput gives null.
                    teamHistoryDataProvider(teamId)?.throughput?.let { getWeeklyThroughput(it) }
                }.getOrElse { 0.0 }
            )
        }
        // Only INSUFFICIENT_DATA can be counted here, since it is the one other status assigned
        // above.
        val erroneousTeamsCount = teamResults.values.map { it.status }.filter { status ->
            status != CfdStatus.OK && status != CfdStatus.IGNORED
        }.size

        // Example: teams with OK and IGNORED give OK, adding one INSUFFICIENT_DATA team gives
        // INCOMPLETE, and no teams at all give INSUFFICIENT_DATA.
        val status = when {
            teamResults.isEmpty() -> CfdStatus.INSUFFICIENT_DATA
            erroneousTeamsCount > 0 -> CfdStatus.INCOMPLETE
            else -> CfdStatus.OK
        }
        // Teams without a completion date, such as ignored ones not yet completed, are skipped by
        // completionDate.
        val completion = (status == CfdStatus.OK).then { completionDate(teamResults) }
        return CfdResult(
            status,
            toCfdChart(overallFlowSeries),
            completion,
            teamFlowSeries.mapValues { toCfdChart(it.value) },
            teamResults,
            originDate,
            delivery.cfdParams.targetDate,
            getGraceTargetDate(originDate, delivery.cfdParams),
            messages,
            localTrace
        )
    }

    private fun toCfdChart(flowSeries: FlowSeries<SeriesType>): CfdChart {
        return CfdChart(flowSeries.series, flowSeries.timePoints)
    }

    /**
     * Builds one TeamHistoryModel per scope team from delivery metrics, global history and
     * configured team parameters, then runs a fresh CompletionSimulator with the configured
     * distribution creator and run count.
     */
    private fun trainModelsAndSimulateCompletion(
        scope: CfdDeliveryScope,
        messages: MutableList<CfdMessage>
    ): Map<Long, TeamSimulationResult> {
        val params = scope.delivery.cfdParams
        val trainingDays = params.trainingDays
        // Delivery-level metrics, keyed by team, come from done epics and stories using
        // trainingDays, `now` and the interval evaluator.
        val deliveryTeamHistoryModels =
            extractTeamHistoryMetrics(scope.doneEpics, scope.stories, trainingDays, now, scope.name, messages, intervalEvaluator)
        // The assert only runs with assertions enabled. The NO_TEAM checks below still keep team 0 out
        // of the history and parameter lookups when it is off.
        val historyModel = scope.teams.map { teamId ->
            assert(teamId != NO_TEAM)
            val deliveryTeamModel = deliveryTeamHistoryModels[teamId]
            val historyTeamModel: TeamHistoryModel? = if (teamId != NO_TEAM) teamHistoryDataProvider(teamId) else null
            val teamParams: CfdTeamParams? = if (teamId != NO_TEAM) params.teamParams[teamId] else null
            val teamModel = buildTeamModel(teamId, deliveryTeamModel, historyTeamModel, teamParams, messages)
            teamId to teamModel
        }.toMap()
        trace { scopeHistoryTrace(scope, historyModel) }
        val scopeModel = extractTeamScope(scope)
        val simulator = CompletionSimulator(distributionCreator, simulations)
        // Any status other than PLANNING, IN_PROGRESS included, is simulated with the TRACKING
        // strategy.
        val strategy =
            if (scope.delivery.status == DeliveryWorkflow.PLANNING) SimulationStrategy.PLANNING else SimulationStrategy.TRACKING

        return simulator.simulateCompletion(scope, historyModel, scopeModel, messages, strategy)
    }

    /**
     * averagePerEpic prefers the global history value, then the delivery value, then 1, while
     * throughput comes only from the delivery history.
     */
    private fun buildTeamModel(
        teamId: Long,
        teamDelivery: TeamHistoryModel?,
        teamHistory: TeamHistoryModel?,
        teamParams: CfdTeamParams?,
        messages: MutableList<CfdMessage>
    ): TeamHistoryModel {
        // A value of 0 or below counts as absent at both levels. Example: global 0 and delivery 4
        // give 4 with a NO_TEAM_GLOBAL_HISTORY warning, and both null give 1 with a
        // NO_TEAM_HISTORY warning.
        val averagePerEpic: Int =
            // priority 1: Global team history metric
            if (teamHistory?.averagePerEpic != null && teamHistory.averagePerEpic > 0) {
                teamHistory.averagePerEpic
            } else if (teamDelivery?.averagePerEpic != null && teamDelivery.averagePerEpic > 0) {
                // priority 2 (fallback): Delivery history metric
                if (teamId != NO_TEAM) {
                    messages.warn(CfdMessageCode.NO_TEAM_GLOBAL_HISTORY, "No historical Epic data outside the delivery for the team (#$teamId)", teamId)
                    trace { averagePerEpicTrace(teamId) }
                }
                teamDelivery.averagePerEpic
            } else {
                // priority 3: default value (shouldn't happen unless the team has no epics completed within the training time period)
                messages.warn(CfdMessageCode.NO_TEAM_HISTORY, "No historical Epic data for the team (#$teamId)", teamId)
                trace { noTeamHistoryTrace(teamId) }
                1
            }

        // throughput metric: can be null in teamDeliveryModel if no epics completed inside a delivery
        if (teamHistory != null) {
            // The global history's own messages are only traced and never copied into `messages`.
            if (teamHistory.messages.isNotEmpty()) {
                trace { teamHistoryMessagesTrace(teamHistory) }
            }
        }
        val throughput = teamDelivery?.throughput?.let {
            // The threshold is the value fromWeeklyThroughput gives for 999 per week. A delivery
            // throughput below it is replaced by null, and for NO_TEAM the trace is still written
            // but the warning is skipped.
            if (it < TEAM_THROUGHPUT_THRESHOLD) {
                // String.format uses the default locale here, so the decimal separator in the
                // message can vary.
                val strThroughput = "%.1f".format(getWeeklyThroughput(it))
                val messageText = "Throughput value for team (#$teamId) is unreliable: $strThroughput, ignored"
                trace { throughputTrace(messageText) }
                if (teamId != NO_TEAM) {
                    messages.warn(
                        CfdMessageCode.ABNORMAL_TEAM_THROUGHPUT, messageText, teamId, strThroughput
                    )
                }
                null
            } else it
        }
        return TeamHistoryModel(throughput, averagePerEpic)
    }

    /**
     * Collects the teams present in the issue set and warns once, with both counts, when any epic
     * or story has NO_TEAM.
     */
    private fun buildDeliveryScope(
        delivery: Delivery,
        issueSet: IssueSet,
        messages: MutableList<CfdMessage>
    ): CfdDeliveryScope {
        // Destructuring takes epics and stories as the IssueSet's first two components.
        val (epics, stories) = issueSet
        val noTeamEpicsCount = epics.count { it.teamId == NO_TEAM }
        val noTeamStoriesCount = stories.count { it.teamId == NO_TEAM }
        if (noTeamEpicsCount > 0 || noTeamStoriesCount > 0) {
            // Keep processing after warning that some epics/stories have not been assigned to a team
            messages.warn(
                CfdMessageCode.ORPHAN_ISSUES, "$noTeamEpicsCount epics and $noTeamStoriesCount stories don't belong to any team",
                null, noTeamEpicsCount.toString(), noTeamStoriesCount.toString()
            )
            trace { orphanIssuesTrace(noTeamEpicsCount, noTeamStoriesCount) }
        }
        // teamOf drops NO_TEAM, so orphan issues never add an entry to the team set, and each team
        // appears once even if it owns both epics and stories.
        val teams = (epics.asSequence() + stories.asSequence()).mapNotNull { teamOf(it) }.toSet()
        return CfdDeliveryScope(delivery, epics, stories, teams, now)
    }

    companion object {
        /**
         * Only PLANNING and IN_PROGRESS deliveries qualify, and simulate does not call this check
         * itself.
         */
        fun canSimulate(delivery: Delivery): Boolean {
            return delivery.status == DeliveryWorkflow.PLANNING ||
                    delivery.status == DeliveryWorkflow.IN_PROGRESS
        }
    }
}

/**
 * Compared against model throughput values in the same units, as buildTeamModel does when
 * discarding unreliable delivery throughput.
 */
val TEAM_THROUGHPUT_THRESHOLD = fromWeeklyThroughput(999.0)
const val MAX_GEOMETRIC_PROBABILITY = 0.1
const val EPSILON = 0.000001
const val MIN_AVERAGE_PER_EPIC = 1

/**
 * The team a task counts for; tasks of team 0 (NO_TEAM) belong to none.
 */
fun teamOf(task: Task): Long? = if (task.teamId == NO_TEAM) null else task.teamId

/**
 * Weekly throughput for an average interval in seconds, as getWeeklyThroughput gives it.
 */
val Double?.weeklyThroughput: Double get() = getWeeklyThroughput(this)

/**
 * The team completes at the last point of its (simulated) flow; the deviation, in seconds, is
 * given in milliseconds like the mean. An empty flow has no completion date.
 */
fun teamCompletionDate(diffFlow: DiffFlowModel<SeriesType>, deviation: Int): SimulatedDate? =
    diffFlow.lastPoint?.let { SimulatedDate(it, TimeUnit.SECONDS.toMillis(deviation.toLong())) }

/**
 * The delivery completes with its latest team, whose deviation it keeps; null when no team has a
 * completion date.
 */
fun completionDate(teamResults: Map<Long, CfdTeamResult>): SimulatedDate? =
    teamResults.values.mapNotNull { it.completion }.maxByOrNull { it.mean }
