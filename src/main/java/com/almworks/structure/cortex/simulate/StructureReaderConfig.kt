/*
 * Carries the settings an issue loader profile needs: an optional mutable id, three Long attribute
 * specs for when an issue appeared, started work and completed, and string sets naming estimation,
 * scope and bug issue types and work-done resolutions.
 */
package com.almworks.structure.cortex.simulate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.cortex.domain.IssueLoaderProfile

class StructureReaderConfig(
        override var id: Long?,
        val whenAppearedAttributeSpec: AttributeSpec<Long>,
        val whenWorkStartedAttributeSpec: AttributeSpec<Long>,
        val whenCompletedAttributeSpec: AttributeSpec<Long>,
        val estimationIssueTypes: Set<String>,
        val scopeIssueTypes: Set<String>,
        val workDoneResolutions: Set<String>,
        val bugIssueTypes: Set<String>
) : IssueLoaderProfile()
