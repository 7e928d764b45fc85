/*
 * Builds a geometric distribution with success probability one over the mean, capped at
 * MAX_GEOMETRIC_PROBABILITY.
 */
package com.almworks.structure.cortex.simulate

import org.apache.commons.math3.distribution.GeometricDistribution
import kotlin.math.min

class GeometricDistributionCreator : DistributionCreator {
  override fun create(mean: Double): GeometricDistribution = GeometricDistribution(min(1 / mean, MAX_GEOMETRIC_PROBABILITY))
}
