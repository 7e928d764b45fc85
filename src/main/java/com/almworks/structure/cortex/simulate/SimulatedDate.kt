/*
 * Holds a simulated date as a Long mean with a Long deviation.
 */
package com.almworks.structure.cortex.simulate

data class SimulatedDate(val mean: Long, val deviation: Long)
