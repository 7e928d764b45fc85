/*
 * Rates a forecast against its deadline: the target is pushed out by a grace period taken as a
 * percentage of the origin-to-target span in whole days, and the predicted mean completion is
 * compared to that date to give RED or GREEN. Only deliveries in planning or in progress get a
 * light.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.structure.cortex.domain.CfdDeliveryParams
import com.almworks.structure.cortex.domain.CfdResult
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import java.time.Duration
import java.time.Instant

enum class StatusLight {
    RED, GREEN
}

/**
 * A mapping b/w target date and it's effective date after staking the grace period
 */
fun getGraceTargetDate(originDate: Instant, cfdDeliveryParams: CfdDeliveryParams): Instant {
    val sum = Duration.between(originDate, cfdDeliveryParams.targetDate).toDays()
    if (sum <= 0L) return cfdDeliveryParams.targetDate
    // Integer arithmetic truncates, so a 15-day span at 10% gives 1 day of grace and a 100-day
    // span at 10% gives 10.
    val gracePeriod = sum * cfdDeliveryParams.gracePeriodPercent / 100
    return cfdDeliveryParams.targetDate.plus(Duration.ofDays(gracePeriod))
}


fun getStatusLight(cfdResult: CfdResult, gracePeriodPercent: Int): StatusLight? {
    // Without a completion forecast there is no light at all, so callers get null.
    val completion = cfdResult.completion ?: return null
    val sum = Duration.between(cfdResult.originDate, cfdResult.targetDate).toDays()
    val gracePeriod = sum * gracePeriodPercent / 100
    val graceTargetDate = cfdResult.targetDate.plus(Duration.ofDays(gracePeriod))
    val predictedDate = Instant.ofEpochMilli(completion.mean)
    // A target at or before origin leaves no span to scale, so the result is GREEN only if the
    // mean falls less than one whole day after origin.
    if (sum <= 0L) {
        val predictedDurationFromOrigin = Duration.between(cfdResult.originDate, predictedDate).toDays()
        return if (predictedDurationFromOrigin <= 0L) StatusLight.GREEN else StatusLight.RED
    }
    // A prediction landing exactly on the grace date still counts as GREEN.
    return if (graceTargetDate < predictedDate) StatusLight.RED else StatusLight.GREEN
}

fun Delivery.hasStatusLight(): Boolean {
    return status.id == DeliveryWorkflow.IN_PROGRESS.id || status.id == DeliveryWorkflow.PLANNING.id
}
