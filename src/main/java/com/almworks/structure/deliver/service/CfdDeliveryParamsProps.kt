/*
 * Holds four optional settings and validates them with the validator DSL, which reports errors
 * through the given I18nHelper. Each field name is paired with a check in validIf. The local
 * yearBetween helper records a localized error whenever a date's year falls outside its range.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.util.Validator
import com.almworks.structure.cortex.util.validator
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
  companion object PropsValidator : Validator<CfdDeliveryParamsProps> {
    override fun validate(dto: CfdDeliveryParamsProps, i18nHelper: I18nHelper) = validator(i18nHelper) {
      fun yearBetween(instant: Instant, from: Int, to: Int): Boolean {
        // The instant is converted at UTC, so a timestamp just after midnight is judged by its UTC
        // calendar year, and the error carries both bounds.
        val date = instant.atZone(ZoneOffset.UTC).toLocalDate()
        return if(date.year in from..to) {
          true
        }
        else {
          addError("sd.rest.validation.year-between", from, to)
          false
        }
      }

      "targetDate".validIf {
        isNotNullAnd(dto.targetDate) {
          // The upper year moves with the clock: validated in year Y, this accepts years from 2000
          // to Y + 5.
          yearBetween(Instant.ofEpochMilli(this), 2000, LocalDate.now().year + 5)
        }
      }

      "trainingDays".validIf {
        isNotNullAnd(dto.trainingDays) {
          // training period is checked in whole weeks
          notNegative(this) && lessThan(this / 7, 9)
        }
      }

      "gracePeriodPercent".validIf {
        dto.gracePeriodPercent?.let {
          notNegative(it) && lessThan(it, 101)
        }
      }

      "chartStartDate".validIf {
        dto.chartStartDate?.let {
          notNegative(it)
        }
      }
    }
  }
}
