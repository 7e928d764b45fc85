@file:JvmName("DeliverySimulatorKt")

package com.almworks.structure.cortex.simulate

/**
 * A weekly throughput of 999, converted to the unit used internally.
 */
val TEAM_THROUGHPUT_THRESHOLD = fromWeeklyThroughput(999.0)
const val MAX_GEOMETRIC_PROBABILITY = 0.1
/**
 * Tolerance used by isNullOrZero to treat doubles as zero.
 */
const val EPSILON = 0.000001
const val MIN_AVERAGE_PER_EPIC = 1
