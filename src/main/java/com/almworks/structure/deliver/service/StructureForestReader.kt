/*
 * Turns the rows of a Structure forest into Story objects, and also lists the forest's issues and
 * builds JQL issue-type clauses. The constructor builds one list of attribute specs from the
 * reader config, adding the epic link field only when the agile integration exposes one.
 * readAttributeValues loads those attributes for every row of a forest. getStories then reads
 * those values for each requested row, adds the row's issue resolution and a team id supplied by
 * the caller, and normalizes the dates before building each Story. readStructureIssues resolves
 * the rows to issue ids separately, through a RowIssueCache kept for the life of the reader.
 */
package com.almworks.structure.deliver.service

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.integers.func.LongLongProcedure
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs.STATUS
import com.almworks.jira.structure.api.attribute.RowValues
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs.ISSUETYPE_ID
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs.KEY
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.attribute.ValueFormat.TEXT
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.util.RowIssueCache
import com.almworks.structure.cortex.domain.IssueState
import com.almworks.structure.cortex.domain.IssueState.DONE
import com.almworks.structure.cortex.domain.IssueState.IN_PROGRESS
import com.almworks.structure.cortex.domain.IssueState.TODO
import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.domain.StoryType.BUG
import com.almworks.structure.cortex.domain.StoryType.STORY
import com.almworks.structure.cortex.simulate.StructureReaderConfig
import com.almworks.structure.cortex.util.isStoryConsistent
import com.almworks.structure.cortex.util.normalizeDates
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.jql.builder.JqlClauseBuilder
import com.atlassian.jira.jql.builder.JqlQueryBuilder
import java.time.Instant

open class StructureForestReader(val attributeService: StructureAttributeService, val forestService: ForestService, val rowManager: RowManager,
                            val helper: StructurePluginHelper, val ghIntegration: GreenHopperIntegration, val profile: StructureReaderConfig, val now: Instant) {
    /**
     * The epic link is read as a text custom field keyed by its numeric field id; the spec is null
     * when no epic link field is available.
     */
    val epicAttrSpec = ghIntegration.epicLinkCustomField?.let { epicCf ->
        AttributeSpec("customfield", TEXT, mapOf("fieldId" to epicCf.idAsLong))
    }

    val epicTypeId = ghIntegration.epicIssueType?.id

    /**
     * These attributes are fetched for every row, and the three time attributes come from the
     * profile. getStories relies on ISSUETYPE_ID being in this list.
     */
    val attributes = mutableListOf<AttributeSpec<out Comparable<*>>>(
        ISSUETYPE_ID,
        KEY,
        STATUS,
        profile.whenAppearedAttributeSpec, profile.whenWorkStartedAttributeSpec, profile.whenCompletedAttributeSpec)

    /**
     * Kotlin runs initializers in declaration order, so this block sees the list above already
     * built and appends the epic spec last.
     */
    init {
        if (epicAttrSpec != null)
            attributes.add(epicAttrSpec)
    }

    val rowIssueCache = RowIssueCache(rowManager)

    fun readAttributeValues(forest: Forest): RowValues =
        attributeService.getAttributeValues(forest, forest.rows, attributes)

    fun readStructureIssues(forest: Forest): LongList {
        val issuesInStructure = LongArray()
        // The row id passed to the callback is ignored; only issue ids are collected.
        rowIssueCache.resolveRowIdsToIssues(forest.rows.iterator(), false, LongLongProcedure { _, issueId -> issuesInStructure.add(issueId) })
        // Sorting with duplicates removed means an issue placed under several rows appears only
        // once.
        issuesInStructure.sortUnique()
        return issuesInStructure
    }

    /**
     * Returns one Story per row id, in input order. attributeValues should come from
     * readAttributeValues, because a row without an issue type value makes the !! below throw.
     */
    fun getStories(rows: Collection<Long>, epicId: ItemIdentity?, attributeValues: RowValues, getTeamId: (Long) -> Long): Collection<Story> =
        rows.map { rowId ->
            val row = rowManager.getRow(rowId)
            val issueKey = getIssueKey(attributeValues, rowId)
            val state = getState(attributeValues, rowId)
            val appeared = attributeValues[rowId, profile.whenAppearedAttributeSpec]
            val workStarted = attributeValues[rowId, profile.whenWorkStartedAttributeSpec]
            val completed = attributeValues[rowId, profile.whenCompletedAttributeSpec]
            val resolutionId = row.getItem(Issue::class.java)?.resolutionId
            val storyType = getStoryType(attributeValues[rowId, ISSUETYPE_ID]!!)

            // dates are normalized against the state before building the story
            val (storyAppeared, storyWorkStarted, storyCompleted) =
                normalizeDates(appeared, workStarted, completed, state, now)

            // consistency is checked on the original, not normalized, dates
            val isConsistent = isStoryConsistent(appeared, workStarted, completed, state)

            // An empty resolution list marks every story as work done. Otherwise the issue needs a
            // resolution that is in the list, so an unresolved issue gets false.
            val isWorkDone = profile.workDoneResolutions.isEmpty() || (resolutionId != null && resolutionId in profile.workDoneResolutions)
            Story(row.itemId, issueKey, getTeamId(row.rowId),
                epicId, state,
                storyAppeared.toInstant(),
                storyWorkStarted.toInstant(),
                storyCompleted.toInstant(),
                isWorkDone, isConsistent,
                storyType)
        }

    /**
     * A missing epoch-millisecond value stays null instead of becoming an Instant.
     */
    private fun Long?.toInstant() = this?.let {Instant.ofEpochMilli(it) }

    /**
     * Any issue type id not listed as a bug type is treated as a story.
     */
    fun getStoryType(issueTypeId: String) =
        if (issueTypeId in profile.bugIssueTypes) BUG else STORY

    /**
     * A row with no key gets a placeholder, for example "?row:42?" for row 42.
     */
    fun getIssueKey(attributeValues: RowValues, rowId: Long): String =
        attributeValues[rowId, KEY] ?: "?row:$rowId?"

    fun getState(attributeValues: RowValues, rowId: Long): IssueState {
        val status = attributeValues[rowId, STATUS]
        return when (status?.statusCategory?.key) {
            "done" -> DONE
            "indeterminate" -> IN_PROGRESS
            else -> TODO
        }
    }

    fun whereClauseBuilder() = JqlQueryBuilder.newBuilder().where()

    /**
     * Builds an "issue type in" clause over the scope types followed by the bug types.
     */
    fun JqlClauseBuilder.storyTypes() = this.issueType().`in`(*(profile.scopeIssueTypes + profile.bugIssueTypes).toTypedArray())

    /**
     * Builds the matching clause from the estimation issue types alone.
     */
    fun JqlClauseBuilder.epicTypes() = this.issueType().`in`(*profile.estimationIssueTypes.toTypedArray())
}
