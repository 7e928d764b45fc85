/*
 * Immutable inputs: target date, training days, per-team parameters by id, grace percent and an
 * optional chart start.
 */
package com.almworks.structure.cortex.domain

import java.time.Instant

data class CfdDeliveryParams(
    val targetDate: Instant,
    val trainingDays: Int,
    val teamParams: Map<Long, CfdTeamParams>,
    val gracePeriodPercent: Int,
    val chartStartDate: Instant?
)
