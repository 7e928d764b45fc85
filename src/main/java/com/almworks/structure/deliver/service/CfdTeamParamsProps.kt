/*
 * Holds optional team plan figures and checks each one that is present against a fixed range using
 * the validator DSL. The throughput floor comes from MIN_THROUGHPUT_PLAN, while the epic count and
 * the per-epic average share the range 1 to 200.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.simulate.MIN_THROUGHPUT_PLAN
import com.almworks.structure.cortex.util.Validator
import com.almworks.structure.cortex.util.validator
import com.atlassian.jira.util.I18nHelper

class CfdTeamParamsProps(
  val weeklyThroughputPlan: Double?,
  val epicsPlan: Int?,
  val averagePerEpicPlan: Int?,
  val ignore: Boolean?
) {
  companion object PropsValidator : Validator<CfdTeamParamsProps> {
    override fun validate(dto: CfdTeamParamsProps, i18nHelper: I18nHelper) = validator(i18nHelper) {
      "weeklyThroughputPlan".validIf {
        // For a null value, let does not run, so the block yields null instead of a between
        // result.
        dto.weeklyThroughputPlan?.let {
          between(it, MIN_THROUGHPUT_PLAN, 50.0)
        }
      }

      "epicsPlan".validIf {
        dto.epicsPlan?.let {
          between(it, 1, 200)
        }
      }

      "averagePerEpicPlan".validIf {
        dto.averagePerEpicPlan?.let {
          between(it, 1, 200)
        }
      }
    }
  }
}
