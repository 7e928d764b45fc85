package com.almworks.structure.cortex.domain

/**
 * Stories point at epics through epicId, which may be null.
 */
data class IssueSet(
        val epics: Collection<Epic>,
        val stories: Collection<Story>
)
