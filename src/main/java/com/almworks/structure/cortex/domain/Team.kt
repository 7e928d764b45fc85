/*
 * Defines the team entity plus null-tolerant zero checks and a test for whether team CFD
 * parameters carry any adjustment.
 */
package com.almworks.structure.cortex.domain

import com.almworks.structure.cortex.simulate.EPSILON
import kotlin.math.abs

class Team (
  override var id: Long?,
  val name: String,
  val issueSource: IssueSourceConfig
) : Entity

inline fun Int?.isNullOrZero(): Boolean {
  return this == null || this == 0
}

inline fun Double?.isNullOrZero(): Boolean {
  // A Double counts as zero when its magnitude is below EPSILON.
  return this == null || abs(this) < EPSILON
}

val CfdTeamParams?.isAdjusted: Boolean get() {
  return if (this == null) false else {
    weeklyThroughputPlan != null || averagePerEpicPlan != null || epicsPlan != null || ignore != null
  }
}
