/*
 * Runs the props validators and the REST reader config's conversions against the rules site,
 * signed in as bob unless switched. Errors are compared as path and message pairs, and keyI18n
 * renders each message as its key with any arguments in brackets. Validation collects every
 * field's error into one ValidationException, while toModel throws an IllegalArgumentException
 * with a plain message.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.structure.cortex.keyI18n
import com.almworks.structure.cortex.util.ValidationException
import com.almworks.structure.deliver.example.DeliverHost
import com.almworks.structure.deliver.rest.dto.RestStructureReaderConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The props validators against the site's constants, fields and structures, and the REST reader config's rules. */
class ValidationRulesTest {
  // the wiring registers the site's constants, custom fields and structures where the validators look them up
  private val host = DeliverHost(rulesSite(), 0).signIn("bob")

  /**
   * Fails unless block throws ValidationException, and keeps its errors in reported order.
   */
  private fun errorsOf(block: () -> Unit) = assertThrows<ValidationException>(block).errors.map { it.path to it.message }

  /**
   * The fieldId parameter is set only when one is given, so spec("customfield") lacks it.
   */
  private fun spec(id: String, fieldId: Int? = null, format: String = "time") = RestAttributeSpec().also {
    it.id = id
    it.format = format
    it.params = listOfNotNull(fieldId?.let { f -> "fieldId" to f }).toMap()
  }

  /**
   * With no arguments this config passes validation; each case changes one or more fields from it.
   */
  private fun config(
    appeared: RestAttributeSpec? = spec("created"), started: RestAttributeSpec? = spec("customfield", 10100),
    completed: RestAttributeSpec? = spec("resolved"), estimation: List<String>? = listOf("10000"),
    scope: List<String>? = listOf("10001"), resolutions: List<String>? = listOf("1"), bugs: List<String>? = null
  ) = RestStructureReaderConfig(appeared, started, completed, estimation, scope, resolutions, bugs)

  private fun validate(dto: RestStructureReaderConfig) =
    StructureReaderConfigProps.validate(RestStructureReaderConfig.toProps(dto), keyI18n)

  @Test
  fun `reader config props check every field against the site and report all errors together`() {
    val errors = errorsOf {
      // Every field is wrong here. An unknown format counts as a null spec, and a custom field
      // lacking a fieldId is invalid like field 999. Only the unknown entry of a list is named:
      // 999 among scope types, x among bug types.
      validate(config(spec("created", format = "no-such-format"), spec("customfield", 999), spec("customfield"),
        emptyList(), listOf("10001", "999"), listOf("7"), listOf("10000", "x")))
    }
    assertEquals(
      listOf(
        "whenAppearedAttributeSpec" to "sd.rest.validation.null",
        "whenWorkStartedAttributeSpec" to "sd.rest.validation.invalid-custom-field",
        "whenCompletedAttributeSpec" to "sd.rest.validation.invalid-custom-field",
        "estimationIssueTypes" to "sd.rest.validation.no-issue-types",
        "scopeIssueTypes" to "sd.rest.validation.unknown-issue-type[999]",
        "workDoneResolutions" to "sd.rest.validation.unknown-resolution-id[7]",
        "bugIssueTypes" to "sd.rest.validation.unknown-issue-type[x]"
      ), errors
    )
    // resolutions and bug types may be absent or empty, estimation and scope types may not
    validate(config(resolutions = emptyList(), bugs = null))
    validate(config(resolutions = null, bugs = emptyList()))
    // A null scope list is reported like an empty one.
    assertEquals(listOf("scopeIssueTypes" to "sd.rest.validation.no-issue-types"), errorsOf { validate(config(scope = null)) })
  }

  @Test
  fun `toModel needs the three specs and both type lists, drops duplicates and makes absent optional lists empty`() {
    // The duplicate 10000 collapses into one set entry, and the null resolutions and bug lists
    // become empty sets.
    val model = RestStructureReaderConfig.toModel(config(estimation = listOf("10000", "10000"), resolutions = null))
    assertNull(model.id)
    // The format text "time" becomes ValueFormat.TIME and the fieldId parameter is kept.
    assertEquals(AttributeSpec("customfield", ValueFormat.TIME, mapOf<String, Any>("fieldId" to 10100)), model.whenWorkStartedAttributeSpec)
    assertEquals(listOf(setOf("10000"), setOf("10001"), emptySet(), emptySet()),
      listOf(model.estimationIssueTypes, model.scopeIssueTypes, model.workDoneResolutions, model.bugIssueTypes))
    val refused = listOf(
      config(appeared = null) to "No 'when appeared' attribute specified",
      config(started = spec("created", format = "no-such-format")) to "No 'when work started' attribute specified",
      config(completed = null) to "No 'when completed' attribute specified",
      config(estimation = emptyList()) to "No estimation issue types specified",
      config(scope = null) to "No scope issue types specified"
    )
    for ((dto, message) in refused) {
      assertEquals(message, assertThrows<IllegalArgumentException> { RestStructureReaderConfig.toModel(dto) }.message)
    }
  }

  @Test
  fun `a structure source must be viewable by the caller, a JQL source must parse and pass the search's checks`() {
    fun errors(props: IssueSourceConfigProps) = errorsOf { IssueSourceConfigProps.validate(props, keyI18n) }
    // bob may view structure 7, and "status = Done" parses and passes the search's checks.
    IssueSourceConfigProps.validate(IssueSourceConfigProps.Structure(7), keyI18n)
    IssueSourceConfigProps.validate(IssueSourceConfigProps.Jql("status = Done"), keyI18n)
    val invalid = listOf("structureId" to "sd.rest.validation.invalid-structure")
    assertEquals(invalid, errors(IssueSourceConfigProps.Structure(42)))
    host.signIn("carol")
    // carol, who may not view structure 7, gets the same error as an id of no structure on the
    // site.
    assertEquals(invalid, errors(IssueSourceConfigProps.Structure(7)))
    // a syntax error is told in the caller's language, every unknown field or value on a line of one error
    val (path, message) = errors(IssueSourceConfigProps.Jql("project = ")).single()
    assertEquals("jql", path)
    assertTrue(message.startsWith("jql.parse."), message)
    val unknown = errors(IssueSourceConfigProps.Jql("nofield = 1 AND status = Nope")).single()
    assertEquals("jql", unknown.first)
    // Two unknown things in one query give a single error whose message has one line each.
    assertEquals(2, unknown.second.lines().size, unknown.second)
  }

  @Test
  fun `team props need a name of at most 190 characters and a valid source, reported together`() {
    assertEquals(
      listOf("name" to "sd.rest.validation.null", "issueSource" to "sd.rest.validation.null"),
      errorsOf { TeamProps.validate(TeamProps(null, null), keyI18n) }
    )
    // Both errors come back at once, and the source's error is nested under the issueSource path.
    assertEquals(
      listOf("name" to "sd.rest.validation.string-too-long[190]", "issueSource/structureId" to "sd.rest.validation.invalid-structure"),
      errorsOf { TeamProps.validate(TeamProps("x".repeat(191), IssueSourceConfigProps.Structure(42)), keyI18n) }
    )
    // Exactly 190 characters is accepted.
    TeamProps.validate(TeamProps("x".repeat(190), IssueSourceConfigProps.Structure(1)), keyI18n)
  }
}
