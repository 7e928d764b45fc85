/*
 * Holds an integer value, its index and an associated average, with data-class value equality.
 */
package com.almworks.structure.cortex.simulate

data class Outlier(
  val index: Int,
  val data: Int,
  val average: Double
)
