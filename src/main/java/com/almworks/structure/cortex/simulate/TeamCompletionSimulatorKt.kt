@file:JvmName("TeamCompletionSimulatorKt")

package com.almworks.structure.cortex.simulate

import java.time.Duration

/**
 * The period below is in seconds, like the simulated durations.
 */
const val MIN_THROUGHPUT_PLAN = 0.1
const val MAX_PREDICTION_STORIES = 3000
// 5 years, in seconds
val MAX_PREDICTION_PERIOD = Duration.ofDays(1825).seconds
