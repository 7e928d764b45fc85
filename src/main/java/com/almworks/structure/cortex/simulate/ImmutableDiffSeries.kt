/*
 * Implements DiffSeries by exposing the given navigable map of Long keys to Int values.
 */
package com.almworks.structure.cortex.simulate

import java.util.NavigableMap

data class ImmutableDiffSeries(override val data: NavigableMap<Long, Int>) : DiffSeries
