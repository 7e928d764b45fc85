/*
 * Factory giving an integer-valued distribution for a given mean.
 */
package com.almworks.structure.cortex.simulate

import org.apache.commons.math3.distribution.IntegerDistribution

interface DistributionCreator {
    fun create(mean: Double): IntegerDistribution
}
