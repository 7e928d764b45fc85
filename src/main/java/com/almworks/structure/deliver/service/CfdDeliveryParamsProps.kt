package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.util.ValidationContext
import com.almworks.structure.cortex.util.Validator
import com.atlassian.jira.util.I18nHelper
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

class CfdDeliveryParamsProps(
  val targetDate: Long?,
  val trainingDays: Int?,
  val gracePeriodPercent: Int?,
  val chartStartDate: Long?
) {
  /**
   * Errors from every field are collected first and thrown together at the end. targetDate and
   * trainingDays are required; the other fields may be null, which skips their checks.
   */
  companion object PropsValidator : Validator<CfdDeliveryParamsProps> {
    override fun validate(dto: CfdDeliveryParamsProps, i18nHelper: I18nHelper) {
      val validator = ValidationContext(i18nHelper)

      fun yearBetween(instant: Instant, from: Int, to: Int): Boolean {
        // The year is taken in UTC, so an instant near midnight on New Year's Eve can count toward
        // a different year than local time would give.
        val date = instant.atZone(ZoneOffset.UTC).toLocalDate()
        return if(date.year in from..to) {
          true
        }
        else {
          validator.addError("sd.rest.validation.year-between", from, to)
          false
        }
      }

      validator.openScope("targetDate")
      try {
        val targetDate = dto.targetDate
        if(targetDate == null) {
          validator.addError("sd.rest.validation.null")
        }
        else {
          val instant = Instant.ofEpochMilli(targetDate)
          // The upper bound moves with the system clock: the current year plus five.
          val now = LocalDate.now()
          yearBetween(instant, 2000, now.year + 5)
        }
      }
      finally {
        // Closed in finally so the scope stack stays balanced even if a check throws.
        validator.closeScope()
      }

      validator.openScope("trainingDays")
      try {
        // Integer division below: 62 days gives 8 weeks and passes, while 63 gives 9 and fails.
        // The && runs lessThan only after notNegative passes.
        val trainingDays = dto.trainingDays
        if(trainingDays == null) {
          validator.addError("sd.rest.validation.null")
        }
        else {
          // training period is checked in whole weeks
          validator.notNegative(trainingDays) && validator.lessThan(trainingDays / 7, 9)
        }
      }
      finally {
        validator.closeScope()
      }

      validator.openScope("gracePeriodPercent")
      try {
        dto.gracePeriodPercent?.let {
          // Accepts 0 to 100 inclusive.
          validator.notNegative(it) && validator.lessThan(it, 101)
        }
      }
      finally {
        validator.closeScope()
      }

      validator.openScope("chartStartDate")
      try {
        dto.chartStartDate?.let {
          validator.notNegative(it)
        }
      }
      finally {
        validator.closeScope()
      }

      validator.checkErrorsAndThrowException()
    }
  }
}
