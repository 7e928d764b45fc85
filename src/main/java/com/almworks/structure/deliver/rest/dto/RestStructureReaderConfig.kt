/*
 * Converts the structure reader configuration between its REST form and its model forms, and
 * checks such input against existing Jira data. The constructor accepts every field as nullable.
 * toModel then requires the three attribute specs and the estimation and scope issue types, while
 * toProps keeps every field optional. The top-level check functions record problems in a
 * ValidationContext instead of throwing. Both conversions rely on the RestAttributeSpec.toModel
 * extension at the end.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.structure.cortex.simulate.StructureReaderConfig
import com.almworks.structure.cortex.util.DtoCodec
import com.almworks.structure.cortex.util.ValidationContext
import com.almworks.structure.deliver.service.StructureReaderConfigProps
import com.atlassian.jira.issue.CustomFieldManager
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonIgnoreProperties
import org.codehaus.jackson.annotate.JsonProperty

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class RestStructureReaderConfig @JsonCreator constructor(
        @param:JsonProperty("whenAppearedAttributeSpec") @get:JsonProperty("whenAppearedAttributeSpec")
        val whenAppearedAttributeSpec: RestAttributeSpec?,
        @param:JsonProperty("whenWorkStartedAttributeSpec") @get:JsonProperty("whenWorkStartedAttributeSpec")
        val whenWorkStartedAttributeSpec: RestAttributeSpec?,
        @param:JsonProperty("whenCompletedAttributeSpec") @get:JsonProperty("whenCompletedAttributeSpec")
        val whenCompletedAttributeSpec: RestAttributeSpec?,
        @param:JsonProperty("estimationIssueTypes") @get:JsonProperty("estimationIssueTypes")
        val estimationIssueTypes: List<String>?,
        @param:JsonProperty("scopeIssueTypes") @get:JsonProperty("scopeIssueTypes")
        val scopeIssueTypes: List<String>?,
        @param:JsonProperty("workDoneResolutions") @get:JsonProperty("workDoneResolutions")
        val workDoneResolutions: List<String>?,
        @param:JsonProperty("bugIssueTypes") @get:JsonProperty("bugIssueTypes")
        val bugIssueTypes: List<String>?
) {
    companion object Factory : DtoCodec<StructureReaderConfig, RestStructureReaderConfig> {
        /**
         * The specs are null, so passing EMPTY to toModel throws on the missing 'when appeared'
         * attribute.
         */
        val EMPTY = RestStructureReaderConfig(
                null, null, null,
                emptyList(), emptyList(), emptyList(), emptyList()
        )

        /**
         * The model's sets become lists, and the model's id is not carried over.
         */
        override fun fromModel(model: StructureReaderConfig) = RestStructureReaderConfig(
                RestAttributeSpec.toRest(model.whenAppearedAttributeSpec),
                RestAttributeSpec.toRest(model.whenWorkStartedAttributeSpec),
                RestAttributeSpec.toRest(model.whenCompletedAttributeSpec),
                model.estimationIssueTypes.toList(),
                model.scopeIssueTypes.toList(),
                model.workDoneResolutions.toList(),
                model.bugIssueTypes.toList()
        )

        /**
         * Checks run in field order and stop at the first failure with IllegalArgumentException. A
         * spec whose id is null or whose format is not a standard ValueFormat counts as missing,
         * because the extension returns null for it.
         */
        override fun toModel(dto: RestStructureReaderConfig): StructureReaderConfig {
            val whenAppearedSpec = dto.whenAppearedAttributeSpec?.toModel()
                ?: throw IllegalArgumentException("No 'when appeared' attribute specified")

            val whenWorkStartedSpec = dto.whenWorkStartedAttributeSpec?.toModel()
                ?: throw IllegalArgumentException("No 'when work started' attribute specified")

            val whenCompletedSpec = dto.whenCompletedAttributeSpec?.toModel()
                ?: throw IllegalArgumentException("No 'when completed' attribute specified")

            // Lists become sets, so duplicates collapse; for example, ["1","1","2"] becomes
            // {"1","2"}. An empty list is rejected just like a missing one.
            val estimationIssueTypes = dto.estimationIssueTypes?.toSet()
            val scopeIssueTypes = dto.scopeIssueTypes?.toSet()
            // Unlike the estimation and scope types, these two may be absent and default to empty
            // sets.
            val workDoneResolutions = dto.workDoneResolutions?.toSet() ?: emptySet()
            val bugIssueTypes = dto.bugIssueTypes?.toSet() ?: emptySet()

            if (estimationIssueTypes.isNullOrEmpty()) throw IllegalArgumentException("No estimation issue types specified")
            if (scopeIssueTypes.isNullOrEmpty()) throw IllegalArgumentException("No scope issue types specified")

            // The id is always null for configs built from REST input.
            return StructureReaderConfig(
                    id = null,
                    whenAppearedAttributeSpec = whenAppearedSpec,
                    whenWorkStartedAttributeSpec = whenWorkStartedSpec,
                    whenCompletedAttributeSpec = whenCompletedSpec,
                    estimationIssueTypes = estimationIssueTypes,
                    scopeIssueTypes = scopeIssueTypes,
                    workDoneResolutions = workDoneResolutions,
                    bugIssueTypes = bugIssueTypes
            )
        }

        /**
         * Does no presence checks: an absent list stays null, and a spec that cannot be converted
         * becomes null.
         */
        fun toProps(dto: RestStructureReaderConfig) = StructureReaderConfigProps(
                whenAppearedAttributeSpec = dto.whenAppearedAttributeSpec?.toModel(),
                whenWorkStartedAttributeSpec = dto.whenWorkStartedAttributeSpec?.toModel(),
                whenCompletedAttributeSpec = dto.whenCompletedAttributeSpec?.toModel(),
                estimationIssueTypes = dto.estimationIssueTypes?.toSet(),
                scopeIssueTypes = dto.scopeIssueTypes?.toSet(),
                workDoneResolutions = dto.workDoneResolutions?.toSet(),
                bugIssueTypes = dto.bugIssueTypes?.toSet()
        )
    }
}

/**
 * Adds one error for a null or empty collection. Otherwise it adds one error per id not found in
 * existingTypeIds, repeated for duplicates; for example, ["1","9"] against {"1"} adds a single
 * unknown-issue-type error for "9".
 */
fun checkIssueTypes(issueTypes: Collection<String?>?, existingTypeIds: Set<String?>, context: ValidationContext) {
  if (issueTypes.isNullOrEmpty()) {
    context.addError("sd.rest.validation.no-issue-types")
  } else {
    for (typeId in issueTypes) {
      if (!existingTypeIds.contains(typeId)) {
        context.addError("sd.rest.validation.unknown-issue-type", typeId.toString())
      }
    }
  }
}

/**
 * Follows the same rules as checkIssueTypes, with resolution-specific error keys.
 */
fun checkResolutions(resolutionIds: Collection<String?>?, existingResolutionIds: Set<String?>, context: ValidationContext) {
  if (resolutionIds.isNullOrEmpty()) {
    context.addError("sd.rest.validation.no-resolution-ids")
  } else {
    for (resolutionId in resolutionIds) {
      if (!existingResolutionIds.contains(resolutionId)) {
        context.addError("sd.rest.validation.unknown-resolution-id", resolutionId.toString())
      }
    }
  }
}

/**
 * Returns true only for a non-null spec with a non-blank id that passes the customfield check.
 * Evaluation stops at the first false condition. The also block hangs on the let result, not on
 * the whole chain, so invalid-custom-field is added only when the customfield check fails.
 */
fun <T> checkAttributeSpec(attributeSpec: AttributeSpec<T>?, customFieldManager: CustomFieldManager?,
                           context: ValidationContext): Boolean {
  return context.isNotNull(attributeSpec) &&
    attributeSpec != null && attributeSpec.id != null &&
    context.isNotBlank(attributeSpec.id) &&
    attributeSpec.id.let {
      // A customfield spec needs a fieldId param, which is looked up as customfield_<fieldId>; for
      // example, fieldId 10010 checks customfield_10010. A null customFieldManager skips that
      // lookup, and any other id passes.
      when (attributeSpec.id) {
        "customfield" -> {
          val fieldId = attributeSpec.params["fieldId"]
          fieldId != null && (customFieldManager == null || customFieldManager.exists("customfield_$fieldId"))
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
 * Returns null when the id is null or the format names no standard ValueFormat. Otherwise it
 * builds an AttributeSpec with the params as given.
 */
internal fun RestAttributeSpec.toModel() =
  id?.let { id ->
    val vf = ValueFormat.getStandardFormat(format)
    if (vf != null) {
      AttributeSpec(id, vf as ValueFormat<Long>, params)
    } else null
  }
