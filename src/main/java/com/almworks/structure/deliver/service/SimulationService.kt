/*
 * Computes delivery forecast results and keeps them in three caches. These hold results by
 * delivery id, team history models by team id, and one map of all teams, and a loader runs on each
 * miss. A result miss runs a full simulation: it records the start, validates the default reader
 * config, resolves team queries, loads the delivery scope, runs DeliverySimulator, records the
 * finish and publishes SimulationFinished. Delivery, team and config events arrive through the
 * message bus once startComponent subscribes, and they invalidate the entries they affect. Reads
 * through getCfd check view permission before touching the cache.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.darkfeature.DarkFeatures
import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.cortex.domain.CfdMessage
import com.almworks.structure.cortex.domain.CfdMessageCode
import com.almworks.structure.cortex.domain.CfdResult
import com.almworks.structure.cortex.domain.CfdSimulation
import com.almworks.structure.cortex.domain.CfdStatus
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.EMPTY_CFD_CHART
import com.almworks.structure.cortex.domain.IssueSet
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.Team
import com.almworks.structure.cortex.domain.error
import com.almworks.structure.cortex.domain.warn
import com.almworks.structure.cortex.simulate.DeliverySimulator
import com.almworks.structure.cortex.simulate.IntervalEvaluator
import com.almworks.structure.cortex.simulate.StructureReaderConfig
import com.almworks.structure.cortex.simulate.TeamHistoryModel
import com.almworks.structure.cortex.simulate.dumpInputParameters
import com.almworks.structure.cortex.simulate.extractTeamHistoryMetrics
import com.almworks.structure.cortex.system.MessageAware
import com.almworks.structure.cortex.system.MessageHandler
import com.almworks.structure.cortex.system.SimulationException
import com.almworks.structure.cortex.system.entityMissing
import com.almworks.structure.cortex.system.invalidSource
import com.almworks.structure.cortex.system.localTrace
import com.almworks.structure.cortex.system.trace
import com.almworks.structure.cortex.system.withLocalTracer
import com.almworks.structure.cortex.util.ValidationException
import com.almworks.structure.cortex.util.validator
import com.almworks.structure.deliver.ao.CfdSimulationRepository
import com.almworks.structure.deliver.ao.DeliveryRepository
import com.almworks.structure.deliver.ao.TeamRepository
import com.almworks.structure.deliver.rest.dto.checkAttributeSpec
import com.almworks.structure.deliver.rest.dto.checkIssueTypes
import com.almworks.structure.deliver.rest.dto.checkResolutions
import com.atlassian.jira.config.ConstantsManager
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.query.Query
import org.slf4j.LoggerFactory
import java.time.Duration
import java.time.Instant

private const val CFD_CACHE_NAME = "deliver.CfdResultsCache"
private const val SIM_CACHES_EXPIRY_PROP_NAME = "structure.deliver.cache.CfdSimulationCache.timeout"
/**
 * Fifteen minutes gives a default of 900 seconds.
 */
public val SIM_CACHES_EXPIRE_TIMEOUT = Duration.ofMinutes(15).seconds

private const val TEAMS_METRICS_CACHE_NAME = "deliver.TeamsMetricsCache"

private const val ACTIVE_TEAMS_CACHE_NAME = "deliver.ActiveTeamsCache"
private const val ACTIVE_TEAMS_CACHE_EXPIRY_PROP_NAME = "structure.deliver.cache.CfdSimulationCache.timeout"

private const val ANONYMOUS_USER = "anonymous"

/**
 * Any failure while loading adds an INVALID_SOURCE error to the caller's message list before
 * rethrowing as invalidSource, so the list keeps the reason even though the call throws.
 */
public fun loadDeliveryScope(delivery: Delivery, teamQueries: Map<Long, Query>,
    issueLoaderService: IssueLoaderService, readerConfig: StructureReaderConfig, now: Instant,
    messages: MutableList<CfdMessage>): IssueSet {
  try {
    return issueLoaderService.getDeliveryLoader(delivery.issueSource, teamQueries, readerConfig, now).loadIssues()
  } catch (ex: Exception) {
    messages.error(CfdMessageCode.INVALID_SOURCE, "Cannot load scope: ${ex.message}", arg1 = ex.message)
    throw invalidSource(delivery, ex)
  }
}

public const val TEAM_HISTORY_TRAINING_DAYS_PROPERTY: String = "structure.deliver.historyTrainingDays"
/**
 * Default history window, in days, used when the dark feature property is not set.
 */
public const val TEAM_HISTORY_TRAINING_DAYS: Int = 90

public const val TEAM_HISTORY_EPICS_DAYS_PROPERTY: String = "structure.deliver.historyEpicsDays"
public const val TEAM_HISTORY_EPICS_DAYS: Int = 365

@MessageAware
class SimulationService(
    private val pluginHelper: StructurePluginHelper,
    private val simulationRepository: CfdSimulationRepository,
    private val deliveryRepository: DeliveryRepository,
    private val teamRepository: TeamRepository,
    private val configService: ConfigService,
    private val issueLoaderService: IssueLoaderService,
    private val messageBus: MessageBusService,
    private val constantsManager: ConstantsManager,
    private val customFieldManager: CustomFieldManager,
    private val permissionsService: PermissionsService,
    syncToolsFactory: SyncToolsFactory
) : LifecycleAwareComponent(), CachingComponent {

    companion object {
        private val logger = LoggerFactory.getLogger(SimulationService::class.java)
    }

    /**
     * A miss runs a whole simulation inside the cache read, so the first read after expiry or
     * invalidation can be slow.
     */
    private val cfdCache: Cache<Long, CfdResult> =
        syncToolsFactory.getCache(
            CFD_CACHE_NAME,
            CommonCacheSettings.expireAfterWriteInSeconds(
                SIM_CACHES_EXPIRY_PROP_NAME,
                SIM_CACHES_EXPIRE_TIMEOUT
            ),
            SimulationResultLoader()
        )

    /**
     * Team models are computed lazily on first use by a simulation and shared by every delivery
     * that reads the same team id.
     */
    private val teamsMetricsCache: Cache<Long, TeamHistoryModel> =
        syncToolsFactory.getCache(
            TEAMS_METRICS_CACHE_NAME,
            CommonCacheSettings.expireAfterWriteInSeconds(
                SIM_CACHES_EXPIRY_PROP_NAME,
                SIM_CACHES_EXPIRE_TIMEOUT
            ),
            TeamsMetricsLoader()
        )

    /**
     * Holds a single entry under the key ALL_TEAMS with all teams mapped by id. Team events clear it, so
     * a slow expiry is enough.
     */
    private val activeTeamsCache: Cache<String, Map<Long, Team>> =
        syncToolsFactory.getCache(
            ACTIVE_TEAMS_CACHE_NAME,
            CommonCacheSettings.slowlyExpiring(
                ACTIVE_TEAMS_CACHE_EXPIRY_PROP_NAME
            ),
            ActiveTeamsLoader()
        )

    override fun startComponent() {
        messageBus.subscribeListener(this)
    }

    override fun stopComponent() {
        messageBus.unsubscribeListener(this)
    }

    private inner class SimulationResultLoader: Cache.Loader<Long, CfdResult> {
        /**
         * Any exception from the repository or from runSimulation propagates out of the cache read
         * to getCfd.
         */
        override fun load(key: Long): CfdResult {
            val delivery = deliveryRepository[key]
            return runSimulation(delivery)
        }
    }

    private inner class TeamsMetricsLoader: Cache.Loader<Long, TeamHistoryModel> {
        override fun load(key: Long): TeamHistoryModel {
            val team = teamRepository[key]
            val readerConfig = configService.getDefaultStructureReaderConfig()

            // Validation runs before any issues are loaded, so a bad config fails fast as a
            // SimulationException with INVALID_CONFIG.
            validateReaderConfig(readerConfig)

            val teamIssues = issueLoaderService
                .getTeamMetricsLoader(key, team.issueSource, readerConfig, Instant.now())
                .loadIssues()
            return withLocalTracer {
                try {
                    trace { log("Computing history metrics for Team (#$key)") }
                    // The training window comes from the dark feature property, falling back to 90
                    // days.
                    val trainingDays = DarkFeatures.getInteger(TEAM_HISTORY_TRAINING_DAYS_PROPERTY, TEAM_HISTORY_TRAINING_DAYS)
                    val messages = mutableListOf<CfdMessage>()
                    val scopeName = "Team (#$key)"
                    val epics = teamIssues.epics
                    val stories = teamIssues.stories
                    val simulationStart = Instant.now()
                    val metrics = extractTeamHistoryMetrics(
                        epics, stories,
                        trainingDays,
                        simulationStart,
                        scopeName,
                        messages,
                        IntervalEvaluator.FINISH_DATE_DIFF
                    )
                    // When the extracted map has no entry for this team, an empty model carrying
                    // only the collected messages is returned, so every load yields a model.
                    metrics[key] ?: TeamHistoryModel(null, null, messages)
                } finally {
                    // Logging in finally writes the trace even when extraction throws.
                    if (logger.isDebugEnabled) logger.debug(localTrace)
                }
            }
        }
    }

    private inner class ActiveTeamsLoader : Cache.Loader<String, Map<Long, Team>> {
        /**
         * Teams are keyed by id, and a team whose id is null makes this load throw.
         */
        override fun load(key: String): Map<Long, Team> = teamRepository.list().associateBy { it.id!! }
    }

    override fun clearCaches() {
        cfdCache.invalidateAll()
        teamsMetricsCache.invalidateAll()
        activeTeamsCache.invalidateAll()
    }

    override fun clearUserCaches(user: ApplicationUser) {
        // no per-user caches
    }

    /**
     * Returns null when the delivery cannot be simulated, and also on any failure, including a
     * denied view, because the permission check inside getCfd runs within this try.
     */
    fun getDeliveryCfdOrNull(delivery: Delivery): CfdResult? {
        val deliveryId = delivery.id!!
        if (canSimulate(delivery)) {
            try {
                return getCfd(deliveryId, false)
            } catch (ex: Exception) {
                logger.error("Unable to retrieve simulation for delivery (#$deliveryId)", ex)
            }
        }
        return null
    }

    /**
     * The permission check sits outside the try, so its exception reaches the caller unwrapped.
     * Any failure while reading the cache is logged and rethrown as a missing CfdAO with the
     * original cause. With forceUpdate, the entry is dropped first, so the read reruns the
     * simulation.
     */
    fun getCfd(deliveryId: Long, forceUpdate: Boolean = false): CfdResult {
        val delivery = deliveryRepository[deliveryId]
        permissionsService.checkViewDeliveryAllowed(delivery)
        try {
            if (forceUpdate) {
                cfdCache.invalidate(deliveryId)
            }

            return cfdCache[deliveryId]
        } catch (ex: Exception) {
            logger.error("Cannot get CFD for delivery (#$deliveryId)", ex)
            throw entityMissing("CfdAO", deliveryId, ex)
        }
    }

    /**
     * Only teams that have an id and a JQL source get a query, and other teams are skipped
     * silently. A parse failure adds an INVALID_TEAM error and leaves that team out. For example,
     * with one team lacking an id, one with bad JQL and one valid team, the map has one entry and
     * messages gain one error.
     */
    private fun getTeamQueries(teams: Collection<Team>, messages: MutableList<CfdMessage>): Map<Long, Query> {
        val result = mutableMapOf<Long, Query>()
        teams.forEach { team ->
           val teamId = team.id
           val issueSource = team.issueSource
            if (teamId == null || issueSource !is JqlIssueSourceConfig) {
               return@forEach
           }
           try{
                val query = pluginHelper.jqlQueryParser.parseQuery(issueSource.jql)
                result[teamId] = query
           }  catch (ex: Exception) {
                trace { log("Couldn't load issues for team (#$teamId): ${ex.message}") }
                messages.error(CfdMessageCode.INVALID_TEAM, "Couldn't load issues for team", teamId, ex.localizedMessage)
           }
        }
        return result
    }

    private fun simulate(
        delivery: Delivery,
        simulation: CfdSimulation,
        readerConfig: StructureReaderConfig,
        simulations: Int,
        userKey: String,
        now: Instant
    ): CfdResult {
        // Most failures are caught and turned into a result with a failure status rather than
        // thrown. Such a result is cached like a success until it expires or an event invalidates
        // it.
        return withLocalTracer {
            val messages = mutableListOf<CfdMessage>()
            try {
                trace {
                    log("running PCFD calculation on %tc", now.toEpochMilli())
                    log("user: $userKey")
                    log("simulations: $simulations")
                    log( "PCFD start: ${delivery.cfdParams.chartStartDate?.let { timestamp(it) } ?: "(auto)"}")

                    // A null list from the constants manager yields an empty id-to-name map.
                    val issueTypesMap = constantsManager.allIssueTypeObjects?.map { it.id to it.name }?.toMap() ?: emptyMap()
                    val resolutionTypesMap = constantsManager.resolutions?.map { it.id to it.name }?.toMap() ?: emptyMap()
                    dumpInputParameters(readerConfig, issueTypesMap, resolutionTypesMap)
                }

                // This throws a SimulationException with INVALID_CONFIG, which the catch below
                // turns into a result carrying each config error as a message.
                validateReaderConfig(readerConfig)

                val loadStarted = Instant.now()

                // ALL_TEAMS is the only key this cache is read with. The loader ignores the key and
                // lists every team.
                val activeTeams = activeTeamsCache[ALL_TEAMS] ?: emptyMap()
                // Having no teams is only a warning, and the run continues.
                if (activeTeams.isEmpty()) {
                    messages.warn(CfdMessageCode.NO_TEAM_DEFINITIONS, "No teams found in cache")
                }

                val teamQueries = getTeamQueries(activeTeams.values, messages)

                val loadResult = loadDeliveryScope(delivery, teamQueries, issueLoaderService, readerConfig, now, messages)

                // Teams without a name fall back to the localized no-team text. Team history is
                // read from teamsMetricsCache, so it is computed once per team and shared.
                val simulator = DeliverySimulator(
                    simulations = simulations,
                    teamNameResolver = { activeTeams[it]?.name ?: pluginHelper.i18n.getText("sd.cfd.no-team") },
                    teamHistoryDataProvider = { teamsMetricsCache[it] }
                )

                val simulationStart = Instant.now()
                // For example, 4 epics and 20 stories count as 24 issues.
                val totalIssues = loadResult.epics.size + loadResult.stories.size
                simulation.setLoadStats(loadStarted, simulationStart, activeTeams.size, -1, totalIssues)
                // Simulation time is measured separately from load time, which runs from
                // loadStarted to simulationStart.
                val simulationStarted = Instant.now()
                val result = simulator.simulate(delivery, loadResult, messages)
                simulation.setSimulationStats(simulationStarted, Instant.now())

                if (logger.isDebugEnabled) {
                    logger.debug("Simulation completed for (#${delivery.id}) in ${simulation.duration}ms:")
                    if (result.trace != null) logger.debug(result.trace)
                    else logger.debug("Trace is empty")
                }

                result
            } catch (ex: Exception) {
                logger.error("Unable to simulate delivery (#${delivery.id}) ${delivery.name}", ex)
                trace { log("Unable to simulate: ${ex.message}") }

                // A missing or inaccessible structure escapes as invalidSource instead of becoming
                // a cached result, and getCfd then reports it as a missing CfdAO.
                if (ex is StructureException && ex.error == StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE) {
                    throw invalidSource(delivery)
                }

                // A SimulationException carries its own status, for example INVALID_CONFIG from
                // validateReaderConfig. Every other exception maps to FAILURE.
                val errorCode = when (ex) {
                    is SimulationException -> ex.error
                    else -> CfdStatus.FAILURE  // simulation failed
                }

                (ex.cause as? ValidationException)?.let {
                    // move config errors to message list
                    it.errors.forEach { e ->
                        messages.error(
                            CfdMessageCode.INVALID_CONFIG,
                            "Invalid reader configuration",
                            null,
                            e.message,
                            e.path
                        )
                    }
                }

                // A failure result has empty charts and no completion, is dated now, and keeps the
                // messages and the local trace collected so far.
                CfdResult(
                    status = errorCode,
                    overallChart = EMPTY_CFD_CHART,
                    completion = null,
                    teamCharts = emptyMap(),
                    teamResults = emptyMap(),
                    originDate = now,
                    targetDate = delivery.cfdParams.targetDate,
                    graceTargetDate = null,
                    messages = messages,
                    trace = localTrace
                )
            }
        }
    }

    /**
     * Applies the changes and saves them. Any exception from either step is logged and swallowed,
     * so bookkeeping never aborts a simulation, and the same object is always returned.
     */
    private fun record(simulation: CfdSimulation, block: CfdSimulation.() -> Unit): CfdSimulation {
        try {
            simulation.block()
            simulationRepository.save(simulation)
        } catch (ex: Exception) {
            logger.error("Unable to save simulation for delivery (#${simulation.deliveryId})")
        }

        return simulation
    }

    /**
     * A delivery that cannot be simulated throws before anything is recorded, so nothing is cached
     * for it. If simulate throws, the finish is not recorded and no message is published.
     */
    private fun runSimulation(delivery: Delivery): CfdResult {
        if (!canSimulate(delivery)) {
            logger.info("Skipping delivery (#${delivery.id}) ${delivery.name}: not suitable for simulation")

            throw SimulationException(
                CfdStatus.FAILURE,
                "Delivery (#${delivery.id}) ${delivery.name} not suitable for simulation",
                "sd.exception.invalid-delivery.message",
                arrayOf("(#${delivery.id}) ${delivery.name}")
            )
        }

        val readerConfig = configService.getDefaultStructureReaderConfig()

        val authCtx = pluginHelper.authenticationContext
        val currentUser = authCtx.loggedInUser

        // The bare key is stored with the start record, while the name-and-key form is passed to
        // simulate, where it is written to the trace.
        val userKey = currentUser?.key ?: ANONYMOUS_USER
        val userName = currentUser?.let { "${it.name} (${it.key})" } ?: ANONYMOUS_USER

        // Every run uses a fixed 50 simulations.
        val simulations = 50
        logger.info("Simulating (#${delivery.id}) ${delivery.name} as $userName")

        val deliveryId = delivery.id!!
        // One simulation record per delivery is reused, and a new one with a null id is created
        // only when none exists.
        var simulation = simulationRepository.findByDeliveryId(deliveryId) ?: CfdSimulation(null, deliveryId)
        simulation = record(simulation) {
            setStarted(delivery, userKey)
        }
        val now = Instant.now()
        val result = simulate(
            delivery,
            simulation,
            readerConfig,
            simulations,
            userName,
            now
        )

        record(simulation) {
            setFinished()
        }

        // Published after the finish is recorded, whether the result succeeded or carries a
        // failure status.
        messageBus.publish(SimulationFinished(delivery))

        return result
    }

    fun canSimulate(delivery: Delivery): Boolean {
        return DeliverySimulator.canSimulate(delivery)
    }

    /**
     * Null lists from the constants manager become empty id sets. Resolutions and bug issue types
     * are validated only when configured, and the other fields are always checked. A
     * ValidationException is rewrapped as the cause of a SimulationException with INVALID_CONFIG,
     * which the catch in simulate uses to copy each error into the messages.
     */
    private fun validateReaderConfig(config: StructureReaderConfig) {
        try {
            // check all issue types exist and appropriately configured
            val issueTypeIds = constantsManager.allIssueTypeIds?.toSet() ?: emptySet()
            val resolutionIds = constantsManager.resolutions?.map { it.id }?.toSet() ?: emptySet()
            validator(pluginHelper.i18n) {
                "whenAppearedAttributeSpec".validIf {
                    checkAttributeSpec(config.whenAppearedAttributeSpec, customFieldManager, this)
                }

                "whenWorkStartedAttributeSpec".validIf {
                    checkAttributeSpec(config.whenWorkStartedAttributeSpec, customFieldManager, this)
                }

                "whenCompletedAttributeSpec".validIf {
                    checkAttributeSpec(config.whenCompletedAttributeSpec, customFieldManager, this)
                }

                "estimationIssueTypes".validIf {
                    checkIssueTypes(config.estimationIssueTypes, issueTypeIds, this)
                }

                "scopeIssueTypes".validIf {
                    checkIssueTypes(config.scopeIssueTypes, issueTypeIds, this)
                }

                "workDoneResolutions".validIf {
                    if (!config.workDoneResolutions.isNullOrEmpty()) {
                        checkResolutions(config.workDoneResolutions, resolutionIds, this)
                    }
                }

                "bugIssueTypes".validIf {
                    if (! config.bugIssueTypes.isNullOrEmpty()) {
                        // validate bug issue types only if they are specified
                        checkIssueTypes(config.bugIssueTypes, issueTypeIds, this)
                    }
                }
            }
        } catch (ex: ValidationException) {
            throw SimulationException(
                CfdStatus.INVALID_CONFIG,
                "Invalid reader configuration",
                "sd.exception.invalid-config.message",
                arrayOf(),
                ex
            )
        }
    }

    @MessageHandler
    fun onDeliveryEvent(message: DeliveryEvent) {
        // Only the cached result of the changed delivery is dropped.
        message.delivery.id?.let { cfdCache.invalidate(it) }
    }

    @MessageHandler
    fun onTeamEvent(message: TeamEvent) {
        message.team.id?.let { teamsMetricsCache.invalidate(it) }
        activeTeamsCache.invalidateAll()

        //reset all deliveries in case they used team
        cfdCache.invalidateAll()
    }

    @MessageHandler
    fun onConfigEvent(message: ConfigEvent) {
        // Simulations read only the default reader config, so changes to any other config leave
        // the cached results valid.
        if (!message.isDefaultConfig) {
            return
        }

        cfdCache.invalidateAll()
        teamsMetricsCache.invalidateAll()
    }
}
