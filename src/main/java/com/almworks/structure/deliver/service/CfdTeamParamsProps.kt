package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.simulate.MIN_THROUGHPUT_PLAN
import com.almworks.structure.cortex.util.ValidationContext
import com.almworks.structure.cortex.util.Validator
import com.atlassian.jira.util.I18nHelper

class CfdTeamParamsProps(
  val weeklyThroughputPlan: Double?,
  val epicsPlan: Int?,
  val averagePerEpicPlan: Int?,
  val ignore: Boolean?
) {
  companion object PropsValidator : Validator<CfdTeamParamsProps> {
    /**
     * Every field is optional, and a null field skips its check. ignore is never checked.
     */
    override fun validate(dto: CfdTeamParamsProps, i18nHelper: I18nHelper) {
      val validator = ValidationContext(i18nHelper)

      validator.openScope("weeklyThroughputPlan")
      try {
        dto.weeklyThroughputPlan?.let {
          // Zero throughput falls outside the range because the lower bound is 0.1.
          validator.between(it, MIN_THROUGHPUT_PLAN, 50.0)
        }
      }
      finally {
        validator.closeScope()
      }

      validator.openScope("epicsPlan")
      try {
        dto.epicsPlan?.let {
          validator.between(it, 1, 200)
        }
      }
      finally {
        validator.closeScope()
      }

      validator.openScope("averagePerEpicPlan")
      try {
        dto.averagePerEpicPlan?.let {
          validator.between(it, 1, 200)
        }
      }
      finally {
        validator.closeScope()
      }

      validator.checkErrorsAndThrowException()
    }
  }
}
