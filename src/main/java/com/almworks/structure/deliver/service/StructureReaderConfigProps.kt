/*
 * Holds the optional timestamp attribute specs and the issue-type and resolution id sets used when
 * reading a structure, and validates them against the current Jira setup. The companion validator
 * looks up the constants and custom field managers once. It builds the sets of known issue type
 * and resolution ids from them. Each property is then checked under its own name inside one
 * validator block.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.util.JiraComponents
import com.almworks.structure.cortex.util.Validator
import com.almworks.structure.cortex.util.validator
import com.almworks.structure.deliver.rest.dto.checkAttributeSpec
import com.almworks.structure.deliver.rest.dto.checkIssueTypes
import com.almworks.structure.deliver.rest.dto.checkResolutions
import com.atlassian.jira.config.ConstantsManager
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.util.I18nHelper

/**
 * Properties configured for reading structure.
 */
class StructureReaderConfigProps(
        val whenAppearedAttributeSpec: AttributeSpec<Long>?,

        val whenWorkStartedAttributeSpec: AttributeSpec<Long>?,

        val whenCompletedAttributeSpec: AttributeSpec<Long>?,

        val estimationIssueTypes: Set<String>?,

        val scopeIssueTypes: Set<String>?,

        val workDoneResolutions: Set<String>?,

        val bugIssueTypes: Set<String>?) {

    companion object PropsValidator : Validator<StructureReaderConfigProps> {
        override fun validate(dto: StructureReaderConfigProps, i18nHelper: I18nHelper) {
            // May be null; then both id sets below fall back to empty, so any listed id is
            // compared against an empty set.
            val constantManager: ConstantsManager? = JiraComponents.getConstantsManager()
            val customFieldManager = JiraComponents.getComponentOfType(CustomFieldManager::class.java)
            // Built once and shared by all three issue-type checks rather than refetched per
            // property.
            val allIssueTypeIds = constantManager?.allIssueTypeIds?.toSet() ?: emptySet()
            val allResolutionIds = constantManager?.resolutions?.map { it.id }?.toSet() ?: emptySet()

            validator(i18nHelper) {
                "whenAppearedAttributeSpec".validIf {
                    checkAttributeSpec(dto.whenAppearedAttributeSpec, customFieldManager, this)
                }
                "whenWorkStartedAttributeSpec".validIf {
                    checkAttributeSpec(dto.whenWorkStartedAttributeSpec, customFieldManager, this)
                }
                "whenCompletedAttributeSpec".validIf {
                    checkAttributeSpec(dto.whenCompletedAttributeSpec, customFieldManager, this)
                }
                "estimationIssueTypes".validIf {
                    // Estimation and scope sets are checked even when null or empty, unlike the
                    // two sets further down.
                    checkIssueTypes(dto.estimationIssueTypes, allIssueTypeIds, this)
                }
                "scopeIssueTypes".validIf {
                    checkIssueTypes(dto.scopeIssueTypes, allIssueTypeIds, this)
                }
                "workDoneResolutions".validIf {
                    // A null or empty resolution set skips the check entirely, e.g. emptySet()
                    // records nothing for this key.
                    if (dto.workDoneResolutions != null && dto.workDoneResolutions.isNotEmpty()) {
                        checkResolutions(dto.workDoneResolutions, allResolutionIds, this)
                    }
                }
                "bugIssueTypes".validIf {
                    // Same null-or-empty guard as resolutions, so an empty bug type set passes
                    // unchecked.
                    if (dto.bugIssueTypes != null && dto.bugIssueTypes.isNotEmpty()) {
                        checkIssueTypes(dto.bugIssueTypes, allIssueTypeIds, this)
                    }
                }
            }
        }

    }
}
