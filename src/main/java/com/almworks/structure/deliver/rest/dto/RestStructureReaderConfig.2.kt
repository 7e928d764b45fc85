package com.almworks.structure.deliver.rest.dto

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.structure.cortex.util.ValidationContext
import com.atlassian.jira.issue.CustomFieldManager

/**
 * Null or empty input records one error; otherwise each id missing from existingTypeIds records
 * its own error, so a repeated unknown id is reported once per occurrence.
 */
fun checkIssueTypes(issueTypes: Collection<String?>?, existingTypeIds: Set<String?>, context: ValidationContext) {
  if (issueTypes.isNullOrEmpty()) {
    context.addError("sd.rest.validation.no-issue-types")
  } else {
    for (typeId in issueTypes) {
      if (!existingTypeIds.contains(typeId)) {
        context.addError("sd.rest.validation.unknown-issue-type", typeId)
      }
    }
  }
}

fun checkResolutions(resolutionIds: Collection<String?>?, existingResolutionIds: Set<String?>, context: ValidationContext) {
  if (resolutionIds.isNullOrEmpty()) {
    context.addError("sd.rest.validation.no-resolution-ids")
  } else {
    for (typeId in resolutionIds) {
      if (!existingResolutionIds.contains(typeId)) {
        context.addError("sd.rest.validation.unknown-resolution-id", typeId)
      }
    }
  }
}

/**
 * The invalid-custom-field error is added only when the customfield check itself fails; a null
 * spec or blank id stops the chain before reaching .also.
 */
fun <T> checkAttributeSpec(attributeSpec: AttributeSpec<T>?, customFieldManager: CustomFieldManager?,
                           context: ValidationContext): Boolean {
  return context.isNotNull(attributeSpec) &&
    attributeSpec != null && attributeSpec.id != null &&
    context.isNotBlank(attributeSpec.id) &&
    attributeSpec.id.let {
      when (attributeSpec.id) {
        "customfield" -> {
          val fieldId = attributeSpec.params["fieldId"]
          val cmf = customFieldManager
          // Without a CustomFieldManager, only the presence of fieldId is checked; fieldId "10100"
          // is looked up as "customfield_10100".
          fieldId != null && (cmf == null || cmf.exists("customfield_$fieldId"))
        }
        else -> true
      }
    }.also {
      if (!it) {
        context.addError("sd.rest.validation.invalid-custom-field")
      }
    }
}

/**
 * Returns null when id is null or format does not resolve to a standard ValueFormat.
 */
internal fun RestAttributeSpec.toModel() =
  id?.let { id ->
    val vf = ValueFormat.getStandardFormat(format)
    if (vf != null) {
      AttributeSpec(id, vf, params)
    } else null
  }
