/*
 * Exercises the validation DSL and the delivery request validators. A ValidationContext records
 * one error per failed check, with the path made of the enclosing "name".validIf scopes joined by
 * "/", or "[undefined]" outside any scope. validator and checkErrorsAndThrowException then raise a
 * single ValidationException carrying every error in order. The expected strings show each message
 * as its key followed by bracketed arguments. The delivery checks trace each field's range edges
 * through these messages.
 */
package com.almworks.structure.cortex

import com.almworks.structure.cortex.util.ValidationContext
import com.almworks.structure.cortex.util.ValidationError
import com.almworks.structure.cortex.util.ValidationException
import com.almworks.structure.cortex.util.Validator
import com.almworks.structure.cortex.util.invalidProp
import com.almworks.structure.cortex.util.validator
import com.almworks.structure.deliver.service.CfdDeliveryParamsProps
import com.almworks.structure.deliver.service.CfdTeamParamsProps
import com.almworks.structure.deliver.service.DeliveryProps
import com.almworks.structure.deliver.service.IssueSourceConfigProps
import com.atlassian.jira.util.I18nHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.LocalDate
import java.time.ZoneOffset

class ValidationTest {
  /**
   * Fails unless the block throws ValidationException, and reduces its errors to path and message
   * pairs.
   */
  private fun errorsOf(block: () -> Unit): List<Pair<String, String>> =
    assertThrows<ValidationException> { block() }.errors.map { it.path to it.message }

  @Test
  fun `errors carry the open scope as path, or undefined outside one, and are all reported together`() {
    val errors = errorsOf {
      validator(keyI18n) {
        "name".validIf { shorterThan("abcd", 3) }
        // Outside any named scope, the path is "[undefined]".
        isNotNull(null)
        "leadKey".validIf { isNotBlank("  ") }
      }
    }
    assertEquals(
      listOf(
        "name" to "sd.rest.validation.string-too-long[3]",
        "[undefined]" to "sd.rest.validation.null",
        "leadKey" to "sd.rest.validation.null"
      ), errors
    )
    // length equal to the maximum passes, and no error means no exception
    validator(keyI18n) { "name".validIf { assertTrue(shorterThan("abc", 3)) } }
  }

  @Test
  fun `greaterThan and lessThan exclude the bound, between includes both ends, notNegative accepts zero`() {
    // One context is reused across all the checks below, so each failed check adds an error that
    // is reported at the end in order.
    val ctx = ValidationContext(keyI18n)
    assertTrue(ctx.greaterThan(6, 5))
    assertFalse(ctx.greaterThan(5, 5))
    assertTrue(ctx.lessThan(8, 9))
    assertFalse(ctx.lessThan(9, 9))
    assertTrue(ctx.between(5, 1, 5) && ctx.between(0.1, 0.1, 50.0))
    assertFalse(ctx.between(6, 1, 5))
    assertFalse(ctx.between(50.01, 0.1, 50.0))
    // -0.0 passes because it is not less than zero. A negative value fails with the "positive"
    // key.
    assertTrue(ctx.notNegative(0) && ctx.notNegative(0L) && ctx.notNegative(-0.0))
    assertFalse(ctx.notNegative(-1))
    assertFalse(ctx.notNegative(-1L))
    assertFalse(ctx.notNegative(-0.5))
    assertTrue(ctx.isNotEmpty(listOf(1)))
    // An empty list fails with the "null" key.
    assertFalse(ctx.isNotEmpty(emptyList<Int>()))
    assertEquals(
      listOf(
        "greater-than[5]", "less-than[9]", "between[1, 5]", "between[0.1, 50.0]", "positive", "positive", "positive", "null"
      ).map { "[undefined]" to "sd.rest.validation.$it" },
      errorsOf { ctx.checkErrorsAndThrowException() }
    )
  }

  @Test
  fun `the And checks run their block only on a present value and answer with its result`() {
    val ctx = ValidationContext(keyI18n)
    var ran = 0
    // On a null, blank or empty value, the block is skipped, false is returned and an error is
    // recorded.
    assertFalse(ctx.isNotNullAnd(null as String?) { ran++; true })
    assertFalse(ctx.isNotBlankAnd(" ") { ran++; true })
    assertFalse(ctx.isNotEmptyAnd(emptyList<Int>()) { ran++; true })
    assertEquals(0, ran)
    // On a present value, the block's answer is returned as is, and a false answer adds no error.
    // Only the three failed presence checks above count toward the 3.
    assertFalse(ctx.isNotNullAnd("x") { false })
    assertTrue(ctx.isNotBlankAnd("x") { true })
    assertTrue(ctx.isNotEmptyAnd(listOf(1)) { true })
    assertEquals(3, errorsOf { ctx.checkErrorsAndThrowException() }.size)
  }

  @Test
  fun `a nested validator's errors are re-rooted under the current scope and validation goes on`() {
    // Throws a single-error exception with path "id" and the DTO as its message.
    val failing = object : Validator<String> {
      override fun validate(dto: String, i18nHelper: I18nHelper) {
        throw invalidProp("id", dto)
      }
    }
    val passing = object : Validator<String> {
      override fun validate(dto: String, i18nHelper: I18nHelper) {}
    }
    val errors = errorsOf {
      validator(keyI18n) {
        "node".validIf {
          // isValid catches the nested failure, prefixes its path with the current scope, giving
          // "node/id", and returns false. The following checks still run.
          assertFalse(isValid("bad", failing))
          assertTrue(isValid("good", passing))
        }
        "next".validIf { isNotNull(null) }
        "outer".validIf { "inner".validIf { isNotNull(null) } }
      }
    }
    assertEquals(
      listOf("node/id" to "bad", "next" to "sd.rest.validation.null", "outer/inner" to "sd.rest.validation.null"),
      errors
    )
  }

  @Test
  fun `delivery props report every field, with the source's and the params' errors under their field`() {
    val errors = errorsOf {
      DeliveryProps.validate(
        DeliveryProps(" ", IssueSourceConfigProps.Jql(" "), CfdDeliveryParamsProps(null, 63, 101, -1), "x".repeat(191)),
        keyI18n
      )
    }
    assertEquals(
      listOf(
        "name" to "sd.rest.validation.null",
        "issueSource/jql" to "sd.rest.validation.null",
        "cfdParams/targetDate" to "sd.rest.validation.null",
        "cfdParams/trainingDays" to "sd.rest.validation.less-than[9]",
        "cfdParams/gracePeriodPercent" to "sd.rest.validation.less-than[101]",
        "cfdParams/chartStartDate" to "sd.rest.validation.positive",
        "leadKey" to "sd.rest.validation.string-too-long[190]"
      ), errors
    )
    assertEquals(
      listOf("issueSource/structureId" to "sd.rest.validation.null", "cfdParams" to "sd.rest.validation.null"),
      errorsOf { DeliveryProps.validate(DeliveryProps("x".repeat(190), IssueSourceConfigProps.Structure(null), null, null), keyI18n) }
    )
  }

  @Test
  fun `delivery params accept the edges of their ranges and reject what lies past them`() {
    // Target years must lie between 2000 and five years from the current year.
    val maxYear = LocalDate.now().year + 5
    fun jan1(year: Int) = LocalDate.of(year, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    // 62 days are 8 whole weeks
    CfdDeliveryParamsProps.validate(CfdDeliveryParamsProps(jan1(maxYear + 1) - 1, 62, 100, 0), keyI18n)
    val yearError = "targetDate" to "sd.rest.validation.year-between[2000, $maxYear]"
    assertEquals(
      listOf(yearError, "trainingDays" to "sd.rest.validation.positive", "gracePeriodPercent" to "sd.rest.validation.positive"),
      errorsOf { CfdDeliveryParamsProps.validate(CfdDeliveryParamsProps(jan1(maxYear + 1), -1, -1, null), keyI18n) }
    )
    // The last millisecond of 1999 fails, and missing training days are reported, while a missing
    // grace is not.
    assertEquals(
      listOf(yearError, "trainingDays" to "sd.rest.validation.null"),
      errorsOf { CfdDeliveryParamsProps.validate(CfdDeliveryParamsProps(jan1(2000) - 1, null, null, null), keyI18n) }
    )
  }

  @Test
  fun `team params skip absent fields and take throughput in 0,1 to 50 and plans in 1 to 200`() {
    // Every field is optional, and the bounds themselves are accepted.
    CfdTeamParamsProps.validate(CfdTeamParamsProps(null, null, null, null), keyI18n)
    CfdTeamParamsProps.validate(CfdTeamParamsProps(0.1, 1, 200, true), keyI18n)
    // 0.0 is below the 0.1 minimum throughput, 0 is below the 1 minimum for epics, and 201 is
    // above the 200 maximum for the average.
    assertEquals(
      listOf(
        "weeklyThroughputPlan" to "sd.rest.validation.between[0.1, 50.0]",
        "epicsPlan" to "sd.rest.validation.between[1, 200]",
        "averagePerEpicPlan" to "sd.rest.validation.between[1, 200]"
      ),
      errorsOf { CfdTeamParamsProps.validate(CfdTeamParamsProps(0.0, 0, 201, null), keyI18n) }
    )
  }
}
