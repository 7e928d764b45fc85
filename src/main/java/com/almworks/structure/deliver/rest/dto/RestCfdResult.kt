/*
 * Builds the JSON result of a CFD simulation from a domain CfdResult, and holds the string
 * vocabularies the REST DTOs use for series types, statuses, message severities and message codes.
 * RestCfdResult.fromModel walks the model once. It hands the overall chart and each team chart to
 * RestCfdChart, each team result to RestCfdTeamResult, the completion to RestSimulatedDate and
 * each message to RestCfdMessage, and it turns instants into epoch milliseconds. The public
 * enum-to-name functions use a when with no else branch, so they cover every constant of their
 * enum. The private name-to-enum functions match exact strings and throw IllegalArgumentException
 * for anything they do not list.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.domain.CfdMessageCode
import com.almworks.structure.cortex.domain.CfdMessageSeverity
import com.almworks.structure.cortex.domain.CfdResult
import com.almworks.structure.cortex.domain.CfdStatus
import com.almworks.structure.cortex.simulate.SeriesType
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestCfdResult @JsonCreator constructor(
        @get:JsonProperty("status")
        @param:JsonProperty("status")
        val status: String,
        @get:JsonProperty("overallChart")
        @param:JsonProperty("overallChart")
        val overallChart: RestCfdChart,
        @get:JsonProperty("completion")
        @param:JsonProperty("completion")
        val completion: RestSimulatedDate?,
        @get:JsonProperty("teamCharts")
        @param:JsonProperty("teamCharts")
        val teamCharts: Map<Long /* team-id */, RestCfdChart?>,
        @get:JsonProperty("teamResults")
        @param:JsonProperty("teamResults")
        val teamResults: Map<Long /* team-id */, RestCfdTeamResult?>,
        @get:JsonProperty("originDate")
        @param:JsonProperty("originDate")
        val originDate: Long,
        @get:JsonProperty("targetDate")
        @param:JsonProperty("targetDate")
        val targetDate: Long,
        @get:JsonProperty("graceTargetDate")
        @param:JsonProperty("graceTargetDate")
        val graceTargetDate: Long?,
        @get:JsonProperty("messages")
        @param:JsonProperty("messages")
        val messages: List<RestCfdMessage>,
        @get:JsonProperty("trace")
        @param:JsonProperty("trace")
        val trace: String?
) {
    companion object Factory {
        /**
         * originDate and targetDate are required and always converted. completion and
         * graceTargetDate are mapped only when present and otherwise stay null. The team maps keep
         * the model's keys, one entry per team id, and the messages keep their order.
         */
        fun fromModel(model: CfdResult) = RestCfdResult(
                status = cfdStatusToName(model.status),
                overallChart = RestCfdChart.Factory.fromModel(model.overallChart),
                completion = model.completion?.let(RestSimulatedDate.Factory::fromModel),
                teamCharts = model.teamCharts.mapValues { RestCfdChart.Factory.fromModel(it.value) },
                teamResults = model.teamResults.mapValues { RestCfdTeamResult.Factory.fromModel(it.value) },
                originDate = model.originDate.toEpochMilli(),
                targetDate = model.targetDate.toEpochMilli(),
                graceTargetDate = model.graceTargetDate?.toEpochMilli(),
                messages = model.messages.map(RestCfdMessage.Factory::fromModel),
                trace = model.trace
        )
    }
}

/**
 * These are the wire names for SeriesType, used as the keys of RestCfdChart.series. For example,
 * SeriesType.BUG_DONE is sent as "bugDone".
 */
private const val SERIES_STORY_TODO = "storyTodo"
private const val SERIES_STORY_IN_PROGRESS = "storyInProgress"
private const val SERIES_STORY_DONE = "storyDone"
private const val SERIES_BUG_TODO = "bugTodo"
private const val SERIES_BUG_IN_PROGRESS = "bugInProgress"
private const val SERIES_BUG_DONE = "bugDone"

/**
 * Reverses seriesTypeToName for the six names above. Any other string throws
 * IllegalArgumentException, including one that differs only in case, such as "StoryDone".
 */
private fun nameToSeriesType(name: String): SeriesType =
        when (name) {
            SERIES_STORY_TODO -> SeriesType.STORY_TODO
            SERIES_STORY_IN_PROGRESS -> SeriesType.STORY_IN_PROGRESS
            SERIES_STORY_DONE -> SeriesType.STORY_DONE
            SERIES_BUG_TODO -> SeriesType.BUG_TODO
            SERIES_BUG_IN_PROGRESS -> SeriesType.BUG_IN_PROGRESS
            SERIES_BUG_DONE -> SeriesType.BUG_DONE
            else -> throw IllegalArgumentException("Unknown IssueState \"$name\"")
        }

/**
 * This function is public so RestCfdChart can call it from its own file. The when has no else
 * branch, so a new SeriesType will not compile until it is given a name here.
 */
fun seriesTypeToName(state: SeriesType): String =
        when (state) {
            SeriesType.STORY_TODO -> SERIES_STORY_TODO
            SeriesType.STORY_IN_PROGRESS -> SERIES_STORY_IN_PROGRESS
            SeriesType.STORY_DONE -> SERIES_STORY_DONE
            SeriesType.BUG_TODO -> SERIES_BUG_TODO
            SeriesType.BUG_IN_PROGRESS -> SERIES_BUG_IN_PROGRESS
            SeriesType.BUG_DONE -> SERIES_BUG_DONE
        }

/**
 * These are the wire names for CfdStatus in RestCfdResult.status. The strings "invalid-source" and
 * "invalid-config" are also used as message codes below, so the field a string appears in decides
 * its meaning.
 */
private const val SIMULATION_OK = "ok"
private const val SIMULATION_INCOMPLETE = "incomplete"
private const val SIMULATION_FAILURE = "failure"
private const val SIMULATION_INSUFFICIENT_DATA = "insufficient-data"
private const val SIMULATION_INVALID_SOURCE = "invalid-source"
private const val SIMULATION_INVALID_CONFIG = "invalid-config"
private const val SIMULATION_IGNORED = "ignored"

/**
 * Parses a status name back to a CfdStatus by exact match on the names it lists. Any other string
 * throws IllegalArgumentException.
 */
private fun nameToCfdStatus(name: String): CfdStatus =
        when (name) {
            SIMULATION_OK -> CfdStatus.OK
            SIMULATION_INCOMPLETE -> CfdStatus.INCOMPLETE
            SIMULATION_FAILURE -> CfdStatus.FAILURE
            SIMULATION_INSUFFICIENT_DATA -> CfdStatus.INSUFFICIENT_DATA
            SIMULATION_INVALID_SOURCE -> CfdStatus.INVALID_SOURCE
            SIMULATION_INVALID_CONFIG -> CfdStatus.INVALID_CONFIG
            else -> throw IllegalArgumentException("Unknown SimulationStatus \"$name\"")
        }

/**
 * Public, like the other *ToName mappers in this file. It is exhaustive over CfdStatus, so a new status
 * must get a name here before this compiles.
 */
fun cfdStatusToName(status: CfdStatus): String =
        when (status) {
            CfdStatus.OK -> SIMULATION_OK
            CfdStatus.INCOMPLETE -> SIMULATION_INCOMPLETE
            CfdStatus.FAILURE -> SIMULATION_FAILURE
            CfdStatus.INSUFFICIENT_DATA -> SIMULATION_INSUFFICIENT_DATA
            CfdStatus.INVALID_SOURCE -> SIMULATION_INVALID_SOURCE
            CfdStatus.INVALID_CONFIG -> SIMULATION_INVALID_CONFIG
            CfdStatus.IGNORED -> SIMULATION_IGNORED
        }

/**
 * These are the severity names. WARNING is written in the short form "warn", so a client that
 * compares against "warning" will not match.
 */
private const val SEVERITY_INFO = "info"
private const val SEVERITY_WARNING = "warn"
private const val SEVERITY_ERROR = "error"

/**
 * Parses the three severity names by exact match. Anything else, including "warning", throws
 * IllegalArgumentException.
 */
private fun nameToMessageSeverity(name: String): CfdMessageSeverity =
        when (name) {
            SEVERITY_INFO -> CfdMessageSeverity.INFO
            SEVERITY_WARNING -> CfdMessageSeverity.WARNING
            SEVERITY_ERROR -> CfdMessageSeverity.ERROR
            else -> throw IllegalArgumentException("Unknown MessageSeverity \"$name\"")
        }

/**
 * Called by RestCfdMessage.fromModel. It is exhaustive over CfdMessageSeverity, so it always
 * returns one of the three names above.
 */
fun messageSeverityToName(severity: CfdMessageSeverity): String =
        when (severity) {
            CfdMessageSeverity.INFO -> SEVERITY_INFO
            CfdMessageSeverity.WARNING -> SEVERITY_WARNING
            CfdMessageSeverity.ERROR -> SEVERITY_ERROR
        }

/**
 * These are the wire names for CfdMessageCode, one per enum constant, written to
 * RestCfdMessage.code.
 */
private const val MESSAGE_NO_TEAM_GLOBAL_HISTORY = "no-team-global-history"
private const val MESSAGE_NO_TEAM_HISTORY = "no-team-history"
/**
 * This is the same text as SIMULATION_INVALID_SOURCE, and MESSAGE_INVALID_CONFIG likewise matches
 * SIMULATION_INVALID_CONFIG. A reader must know whether it is looking at a status or a message
 * code.
 */
private const val MESSAGE_INVALID_SOURCE = "invalid-source"
private const val MESSAGE_INVALID_CONFIG = "invalid-config"
private const val MESSAGE_INVALID_TEAM = "invalid-team"
private const val MESSAGE_INSUFFICIENT_SCOPE_STORIES = "insufficient-scope-stories"
private const val MESSAGE_INSUFFICIENT_TEAM_STORIES = "insufficient-team-stories"
private const val MESSAGE_NO_TEAM_THROUGHPUT = "no-team-throughput"
private const val MESSAGE_ABNORMAL_WORK = "abnormal-work"
private const val MESSAGE_ABNORMAL_TEAM_THROUGHPUT = "abnormal-team-throughput"
private const val MESSAGE_OVERLOADED_EPIC = "overloaded-epic"
private const val MESSAGE_NO_TEAM_DEFINITIONS = "no-team-definitions"
private const val MESSAGE_INSUFFICIENT_TEAM_DATA = "insufficient-team-data"
private const val MESSAGE_PREDICTION_OVERFLOW = "prediction-overflow"
private const val MESSAGE_ORPHAN_ISSUES = "orphan-issues"
private const val MESSAGE_BROKEN_STORIES = "broken-stories"

/**
 * Looks up a message code by its exact string. An unknown code throws IllegalArgumentException,
 * with the name it was given quoted in the message.
 */
private fun nameToMessageCode(name: String): CfdMessageCode =
        when (name) {
            MESSAGE_NO_TEAM_GLOBAL_HISTORY -> CfdMessageCode.NO_TEAM_GLOBAL_HISTORY
            MESSAGE_NO_TEAM_HISTORY -> CfdMessageCode.NO_TEAM_HISTORY
            MESSAGE_INVALID_SOURCE -> CfdMessageCode.INVALID_SOURCE
            MESSAGE_INVALID_CONFIG -> CfdMessageCode.INVALID_CONFIG
            MESSAGE_INVALID_TEAM -> CfdMessageCode.INVALID_TEAM
            MESSAGE_INSUFFICIENT_SCOPE_STORIES -> CfdMessageCode.INSUFFICIENT_SCOPE_STORIES
            MESSAGE_INSUFFICIENT_TEAM_STORIES -> CfdMessageCode.INSUFFICIENT_TEAM_STORIES
            MESSAGE_NO_TEAM_THROUGHPUT -> CfdMessageCode.NO_TEAM_THROUGHPUT
            MESSAGE_ABNORMAL_WORK -> CfdMessageCode.ABNORMAL_WORK
            MESSAGE_ABNORMAL_TEAM_THROUGHPUT -> CfdMessageCode.ABNORMAL_TEAM_THROUGHPUT
            MESSAGE_OVERLOADED_EPIC -> CfdMessageCode.OVERLOADED_EPIC
            MESSAGE_NO_TEAM_DEFINITIONS -> CfdMessageCode.NO_TEAM_DEFINITIONS
            MESSAGE_INSUFFICIENT_TEAM_DATA -> CfdMessageCode.INSUFFICIENT_TEAM_DATA
            MESSAGE_PREDICTION_OVERFLOW -> CfdMessageCode.PREDICTION_OVERFLOW
            MESSAGE_ORPHAN_ISSUES -> CfdMessageCode.ORPHAN_ISSUES
            MESSAGE_BROKEN_STORIES -> CfdMessageCode.BROKEN_STORIES
            else -> throw IllegalArgumentException("Unknown MessageCode \"$name\"")
        }

/**
 * Used by RestCfdMessage.fromModel. Like the other enum-to-name mappers it has no else branch, so
 * a new CfdMessageCode must be given a name here before this compiles.
 */
fun messageCodeToName(code: CfdMessageCode): String =
        when (code) {
            CfdMessageCode.NO_TEAM_GLOBAL_HISTORY -> MESSAGE_NO_TEAM_GLOBAL_HISTORY
            CfdMessageCode.NO_TEAM_HISTORY -> MESSAGE_NO_TEAM_HISTORY
            CfdMessageCode.INVALID_SOURCE -> MESSAGE_INVALID_SOURCE
            CfdMessageCode.INVALID_CONFIG -> MESSAGE_INVALID_CONFIG
            CfdMessageCode.INVALID_TEAM -> MESSAGE_INVALID_TEAM
            CfdMessageCode.INSUFFICIENT_SCOPE_STORIES -> MESSAGE_INSUFFICIENT_SCOPE_STORIES
            CfdMessageCode.INSUFFICIENT_TEAM_STORIES -> MESSAGE_INSUFFICIENT_TEAM_STORIES
            CfdMessageCode.NO_TEAM_THROUGHPUT -> MESSAGE_NO_TEAM_THROUGHPUT
            CfdMessageCode.ABNORMAL_WORK -> MESSAGE_ABNORMAL_WORK
            CfdMessageCode.ABNORMAL_TEAM_THROUGHPUT -> MESSAGE_ABNORMAL_TEAM_THROUGHPUT
            CfdMessageCode.OVERLOADED_EPIC -> MESSAGE_OVERLOADED_EPIC
            CfdMessageCode.NO_TEAM_DEFINITIONS -> MESSAGE_NO_TEAM_DEFINITIONS
            CfdMessageCode.INSUFFICIENT_TEAM_DATA -> MESSAGE_INSUFFICIENT_TEAM_DATA
            CfdMessageCode.PREDICTION_OVERFLOW -> MESSAGE_PREDICTION_OVERFLOW
            CfdMessageCode.ORPHAN_ISSUES -> MESSAGE_ORPHAN_ISSUES
            CfdMessageCode.BROKEN_STORIES -> MESSAGE_BROKEN_STORIES
        }
