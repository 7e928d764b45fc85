package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.util.Validator
import com.almworks.structure.cortex.util.validator
import com.atlassian.jira.util.I18nHelper

class TeamProps(
  val name: String?,
  val issueSource: IssueSourceConfigProps?
) {
  companion object PropsValidator : Validator<TeamProps> {

    override fun validate(dto: TeamProps, i18nHelper: I18nHelper) = validator(i18nHelper) {
      // Each field's scope ties its errors to the field; errors from both fields are collected and
      // reported together.
      "name".validIf {
        isNotBlankAnd(dto.name) { shorterThan(this, 190) }
      }

      "issueSource".validIf {
        isNotNullAnd(dto.issueSource) { isValid(this, IssueSourceConfigProps.PropsValidator) }
      }
    }
  }
}
