package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.CfdMessage
import com.almworks.structure.cortex.domain.CfdMessageCode
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.IssueSet
import com.almworks.structure.cortex.domain.error
import com.almworks.structure.cortex.simulate.StructureReaderConfig
import com.almworks.structure.cortex.system.invalidSource
import com.atlassian.query.Query
import java.time.Duration
import java.time.Instant

private const val CFD_CACHE_NAME = "deliver.CfdResultsCache"
private const val SIM_CACHES_EXPIRY_PROP_NAME = "structure.deliver.cache.CfdSimulationCache.timeout"
/**
 * 15 minutes in seconds (900).
 */
public val SIM_CACHES_EXPIRE_TIMEOUT = Duration.ofMinutes(15).seconds

private const val TEAMS_METRICS_CACHE_NAME = "deliver.TeamsMetricsCache"

private const val ACTIVE_TEAMS_CACHE_NAME = "deliver.ActiveTeamsCache"
private const val ACTIVE_TEAMS_CACHE_EXPIRY_PROP_NAME = "structure.deliver.cache.CfdSimulationCache.timeout"

private const val ANONYMOUS_USER = "anonymous"

private const val ALL_TEAMS = "*"

public fun loadDeliveryScope(delivery: Delivery, teamQueries: Map<Long, Query>,
    issueLoaderService: IssueLoaderService, readerConfig: StructureReaderConfig, now: Instant,
    messages: MutableList<CfdMessage>): IssueSet {
  try {
    return issueLoaderService.getDeliveryLoader(delivery.issueSource, teamQueries, readerConfig, now).loadIssues()
  } catch (ex: Exception) {
    // The error is added to the caller's messages before rethrowing, so it stays there even though
    // the load fails.
    messages.error(CfdMessageCode.INVALID_SOURCE, "Cannot load scope: ${ex.message}", details = ex.message)
    // Every loader failure is rethrown as an invalidSource for this delivery, with the original
    // exception attached.
    throw invalidSource(delivery, ex)
  }
}

public const val TEAM_HISTORY_TRAINING_DAYS_PROPERTY: String = "structure.deliver.historyTrainingDays"
/**
 * 90 days of team history.
 */
public const val TEAM_HISTORY_TRAINING_DAYS: Int = 90

public const val TEAM_HISTORY_EPICS_DAYS_PROPERTY: String = "structure.deliver.historyEpicsDays"
/**
 * 365 days of history for epics.
 */
public const val TEAM_HISTORY_EPICS_DAYS: Int = 365
