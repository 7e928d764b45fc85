/*
 * Lists the message codes, grouped by comment into configuration, training, solution, simulation
 * and warning stages.
 */
package com.almworks.structure.cortex.domain

/**
 * Severity is not fixed per code; callers pair any code with info, warn or error.
 */
enum class CfdMessageCode {

    /* Configuration */
    NO_TEAM_GLOBAL_HISTORY,
    NO_TEAM_HISTORY,
    INVALID_SOURCE,
    INVALID_CONFIG,
    INVALID_TEAM,

    /* Training */
    INSUFFICIENT_SCOPE_STORIES,
    INSUFFICIENT_TEAM_STORIES,
    NO_TEAM_THROUGHPUT,
    ABNORMAL_WORK,
    ABNORMAL_TEAM_THROUGHPUT,

    /* Solution */
    OVERLOADED_EPIC,

    /* Simulation */
    NO_TEAM_DEFINITIONS,
    INSUFFICIENT_TEAM_DATA,
    PREDICTION_OVERFLOW,

    /* Warnings */
    ORPHAN_ISSUES,
    BROKEN_STORIES
}
