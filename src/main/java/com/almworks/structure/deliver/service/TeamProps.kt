package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.util.ValidationContext
import com.almworks.structure.cortex.util.Validator
import com.atlassian.jira.util.I18nHelper

class TeamProps(
  val name: String?,
  val issueSource: IssueSourceConfigProps?
) {
  companion object PropsValidator : Validator<TeamProps> {

    override fun validate(dto: TeamProps, i18nHelper: I18nHelper) {
      val context = ValidationContext(i18nHelper)

      // Opening a scope ties each error to its field.
      context.openScope("name")
      try {
        val name = dto.name
        if (name.isNullOrBlank()) {
          context.addError("sd.rest.validation.null")
        } else {
          context.shorterThan(name, 190)
        }
      } finally {
        // This runs even if a check throws, so the next field's scope does not nest inside this
        // one.
        context.closeScope()
      }

      context.openScope("issueSource")
      try {
        val issueSource = dto.issueSource
        if (issueSource == null) {
          context.addError("sd.rest.validation.null")
        } else {
          context.isValid(issueSource, IssueSourceConfigProps.PropsValidator)
        }
      } finally {
        context.closeScope()
      }

      // Errors from both fields are collected and reported together.
      context.checkErrorsAndThrowException()
    }
  }
}
