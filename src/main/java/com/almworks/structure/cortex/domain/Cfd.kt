/*
 * Builds messages by appending a CfdMessage of fixed severity to a caller-owned mutable list, and
 * formats an issue source as display text.
 */
package com.almworks.structure.cortex.domain

/**
 * A shared empty chart with no series and no timestamps.
 */
val EMPTY_CFD_CHART = CfdChart(emptyMap(), emptyList())

fun MutableList<CfdMessage>.info(
    messageCode: CfdMessageCode,
    message: String,
    teamId: Long? = null,
    arg1: String? = null,
    arg2: String? = null
) {
    // The optional fields default to null, so callers pass only what applies.
    add(CfdMessage(CfdMessageSeverity.INFO, messageCode, message, teamId, arg1, arg2))
}

fun MutableList<CfdMessage>.warn(
    messageCode: CfdMessageCode,
    message: String,
    teamId: Long? = null,
    arg1: String? = null,
    arg2: String? = null
) {
    add(CfdMessage(CfdMessageSeverity.WARNING, messageCode, message, teamId, arg1, arg2))
}

fun MutableList<CfdMessage>.error(
    messageCode: CfdMessageCode,
    message: String,
    teamId: Long? = null,
    arg1: String? = null,
    arg2: String? = null
) {
    add(CfdMessage(CfdMessageSeverity.ERROR, messageCode, message, teamId, arg1, arg2))
}

/**
 * A null or unrecognized source gives "Unknown"; structure id 7 gives "Structure (#7)".
 */
internal fun getSourceText(issueSource: IssueSourceConfig?): String =
    when (issueSource) {
        is StructureIssueSourceConfig -> "Structure (#${issueSource.structureId})"
        is JqlIssueSourceConfig -> "JQL {${issueSource.jql}}"
        else -> "Unknown"
    }
