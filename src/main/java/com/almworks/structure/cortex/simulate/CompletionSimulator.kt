/*
 * Runs a completion simulation for each team in a delivery scope and returns a
 * TeamSimulationResult keyed by team id. For each team, the SimulationStrategy supplies
 * throughput, participation, total epics and predicted stories from the history and scope models
 * and the team's CFD parameters. Teams without a scope model, teams that don't participate, teams
 * with nothing remaining and ignored teams get a result without running any simulation. Otherwise
 * a distribution built from the throughput metric drives TeamPerStoryCompletionSimulator over a
 * capped story count. Warnings go into the caller's shared messages list, and exceptions become
 * failed results instead of propagating.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdDeliveryScope
import com.almworks.structure.cortex.domain.CfdMessage
import com.almworks.structure.cortex.domain.CfdMessageCode
import com.almworks.structure.cortex.domain.NO_TEAM
import com.almworks.structure.cortex.domain.warn
import com.almworks.structure.cortex.system.trace
import com.almworks.structure.cortex.system.tracer
import org.slf4j.LoggerFactory
import kotlin.math.max

/**
 * The simulations value is passed unchanged as the run count to every per-team simulate call.
 */
class CompletionSimulator(
  private val distributionCreator: DistributionCreator,
  private val simulations: Int) {
  companion object {
    private val log = LoggerFactory.getLogger(CompletionSimulator::class.java)
  }

  fun simulateCompletion(
    scope: CfdDeliveryScope,
    historyModel: Map<Long, TeamHistoryModel>,
    scopeModel: Map<Long, TeamScopeModel>,
    messages: MutableList<CfdMessage>,
    strategy: SimulationStrategy): Map<Long, TeamSimulationResult> {
    val cfdParams = scope.delivery.cfdParams
    return scope.teams.map { teamId ->
      val tracer = tracer("> Simulation for team %s", teamId)
      val teamScopeModel = scopeModel[teamId]
      val teamHistoryModel = historyModel[teamId]
      val teamParams = cfdParams.teamParams[teamId]
      val teamThroughputMetric = strategy.getThroughput(teamHistoryModel, teamParams)
      val teamThroughputActual = teamHistoryModel?.throughput
      val teamAveragePerEpic = teamHistoryModel?.averagePerEpic
      // A team is marked failed exactly when the strategy yields no throughput metric.
      val teamIsFailed = teamThroughputMetric == null
      val teamIgnored = teamParams?.ignore ?: false

      // With no scope model or no participation, all counts are zero and there is no simulation or
      // percentile.
      if (teamScopeModel == null || !strategy.isParticipatingTeam(teamHistoryModel, teamScopeModel, teamParams)) {
        return@map teamId to TeamSimulationResult(null, null, teamParams, teamThroughputMetric, teamThroughputActual, 0, 0, 0, 0,
          0, teamAveragePerEpic, teamIsFailed, teamIgnored)
      }

      val teamEpicsActual = teamScopeModel.totalExistingEpics
      val teamEpicsDone = teamScopeModel.doneEpics
      val predictedEpics = strategy.getTotalEpics(teamScopeModel, teamParams)
      // Clamped at zero: predicting 5 epics with 7 already done gives 0 remaining, not -2.
      val teamEpicsRemaining = max(predictedEpics - teamEpicsDone, 0)
      val teamStoriesRemainingExisting = teamScopeModel.nonCompletedExistingStories
      // An ignored team contributes no predicted stories, only existing ones.
      val teamStoriesRemainingPredicted = if (teamIgnored) 0 else strategy.getPredictedStories(
        teamHistoryModel,
        teamScopeModel, teamParams)
      val teamStoriesRemaining = teamStoriesRemainingExisting + teamStoriesRemainingPredicted

      // An empty list (rather than null) marks a team that has nothing left to simulate, while
      // null marks an ignored team; neither is flagged as failed here.
      if (teamStoriesRemaining == 0 || teamIgnored) {
        return@map teamId to TeamSimulationResult(
          if (teamIgnored) null else emptyList(), 0, teamParams, teamThroughputMetric, teamThroughputActual,
          teamEpicsActual, teamEpicsDone, teamEpicsRemaining, teamStoriesRemainingExisting, teamStoriesRemainingPredicted,
          teamAveragePerEpic, false, teamIgnored)
      }

      // Both early returns above guarantee these hold here.
      assert(!teamIgnored)
      assert(teamId != NO_TEAM)
      try {
        if (teamThroughputMetric != null) {
          val distribution = distributionCreator.create(teamThroughputMetric)
          // The count is capped if it exceeds MAX_PREDICTION_STORIES, or if stories multiplied by
          // the metric exceed MAX_PREDICTION_PERIOD. In that case it becomes the smaller of the
          // story cap and the period divided by the metric, truncated to Int.
          val maxStoriesOvertime = if (teamStoriesRemaining > MAX_PREDICTION_STORIES || teamStoriesRemaining * teamThroughputMetric > MAX_PREDICTION_PERIOD)
            Math.min(MAX_PREDICTION_STORIES, (MAX_PREDICTION_PERIOD / teamThroughputMetric).toInt()) else teamStoriesRemaining
          // Any reduction is traced and reported as a PREDICTION_OVERFLOW warning carrying both
          // the original and the simulated counts.
          if (maxStoriesOvertime != teamStoriesRemaining) {
            val msg = "Too many stories for team (#$teamId): $teamStoriesRemaining, only $maxStoriesOvertime will be simulated"
            trace { log(msg) }
            messages.warn(CfdMessageCode.PREDICTION_OVERFLOW, msg, teamId, teamStoriesRemaining.toString(),
              maxStoriesOvertime.toString())
          }
          // The second returned value is converted with toInt, truncating it, both for the trace
          // and for the result.
          val (simulation, totalDaysVsWeeklyStatesDeviationPercentile) = TeamPerStoryCompletionSimulator(
            distribution).simulate(maxStoriesOvertime, simulations)
          trace(tracer) { dumpCompletionIntervals(simulation, totalDaysVsWeeklyStatesDeviationPercentile.toInt(), scope.now.toEpochMilli()) }
          return@map teamId to TeamSimulationResult(simulation, totalDaysVsWeeklyStatesDeviationPercentile.toInt(), teamParams,
            teamThroughputMetric, teamThroughputActual, teamEpicsActual, teamEpicsDone, teamEpicsRemaining,
            teamStoriesRemainingExisting, teamStoriesRemainingPredicted, teamAveragePerEpic, teamIsFailed, teamIgnored)
        } else {
          // With no metric, the team keeps its scope counts but has no simulation, and it is
          // reported as a NO_TEAM_THROUGHPUT warning.
          val msg = "Can''t determine completion date for the team (#$teamId), no throughput metric value"
          messages.warn(CfdMessageCode.NO_TEAM_THROUGHPUT, msg, teamId)
          return@map teamId to TeamSimulationResult(null, null, teamParams, teamThroughputMetric,
            teamThroughputActual, teamEpicsActual, teamEpicsDone, teamEpicsRemaining, teamStoriesRemainingExisting,
            teamStoriesRemainingPredicted, teamAveragePerEpic, teamIsFailed, teamIgnored)
        }
      } catch (e: Exception) {
        // Any exception during distribution creation or simulation is logged and yields a result
        // with the failed flag forced to true, so the other teams are still processed.
        log.warn("Cannot calculate simulated completion dates for team $teamId", e)
        trace(tracer) { log("error calculating completion dates: %s", e.toString()) }
        return@map teamId to TeamSimulationResult(null, null, teamParams, teamThroughputMetric, teamThroughputActual,
          teamEpicsActual, teamEpicsDone, teamEpicsRemaining, teamStoriesRemainingExisting, teamStoriesRemainingPredicted,
          teamAveragePerEpic, true, teamIgnored)
      }
    }.toMap()
  }

}
