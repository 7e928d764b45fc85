/*
 * Reads the latest version of a structure forest and turns its issue rows into an IssueSet of
 * epics and stories. loadIssues reads the attribute values and issue list once. buildHierarchy
 * then groups story rows under their epic row, and buildTeamsMap assigns each issue a team from
 * the team queries. Epics and stories are built from the shared attributeValues and
 * teamIdResolver. Row-to-issue lookups go through the inherited rowIssueCache.
 */
package com.almworks.structure.deliver.service

import com.almworks.integers.LongList
import com.almworks.integers.LongOpenHashSet
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.RowValues
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.forest.VersionedForest
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.jira.structure.api.util.IndexedForest
import com.almworks.structure.commons.agile.AgileCommonUtil
import com.almworks.structure.commons.agile.AgileForestVisitor
import com.almworks.structure.commons.agile.AgileVisitorContext
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.cortex.domain.Epic
import com.almworks.structure.cortex.domain.IssueLoader
import com.almworks.structure.cortex.domain.IssueSet
import com.almworks.structure.cortex.domain.NO_TEAM
import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.domain.StructureIssueSourceConfig
import com.almworks.structure.cortex.simulate.StructureReaderConfig
import com.almworks.structure.cortex.util.normalizeDates
import com.atlassian.query.Query
import com.google.common.collect.HashMultimap
import java.time.Instant

/**
 * Combines StructureForestReader's row and attribute reading with IssueLoader; source picks the
 * structure, and teamQueries maps each team id to the query that selects its issues.
 */
class DeliveryStructureLoader(
  attributeService: StructureAttributeService,
  forestService: ForestService,
  rowManager: RowManager,
  helper: StructurePluginHelper,
  ghIntegration: GreenHopperIntegration,
  val source: StructureIssueSourceConfig,
  val teamQueries: Map<Long, Query>,
  profile: StructureReaderConfig,
  now: Instant
) : StructureForestReader(
  attributeService = attributeService,
  forestService = forestService,
  rowManager = rowManager,
  helper = helper,
  ghIntegration = ghIntegration,
  profile = profile,
  now = now
),
  IssueLoader {

  override fun loadIssues(): IssueSet {
    // All later reads use this one forest snapshot, so the row ids in attributeValues, allIssues
    // and hierarchy refer to the same version.
    val forestSource: ForestSource = forestService.getForestSource(forestSpec)
    val latest: VersionedForest = forestSource.latest
    val forest: Forest = latest.forest
    val attributeValues: RowValues = readAttributeValues(forest)

    val allIssues = readStructureIssues(forest)
    val hierarchy = buildHierarchy(forest, allIssues)

    // Keyed by issue id, not row id, which is why the resolver below first maps the row through
    // rowIssueCache.
    val teamIssueMap = buildTeamsMap(teamQueries, allIssues)
    // Issues matched by no team query get NO_TEAM.
    val teamIdResolver: (row: Long) -> Long = { row ->
      teamIssueMap[rowIssueCache.getIssueId(row)] ?: NO_TEAM
    }

    val epics = mutableSetOf<Epic>()
    val stories = mutableSetOf<Story>()
    // Each entry is an epic row id with its story row ids; an epic entry can hold an empty
    // collection, which yields storiesCount 0.
    for ((epicRowId, epicStoryRows) in hierarchy) {
      // stories that are not under any epic
      if (epicRowId == 0L) {
        stories += getStories(epicStoryRows, null, attributeValues, teamIdResolver)
        continue
      }
      // The epic's item id becomes both its Epic id and the parent id passed to getStories for its
      // stories.
      val row = rowManager.getRow(epicRowId)
      val issueKey = getIssueKey(attributeValues, epicRowId)
      val state = getState(attributeValues, epicRowId)
      val epicStories = getStories(epicStoryRows, row.itemId, attributeValues, teamIdResolver)
      // The appeared date takes the first value from normalizeDates and the completed date takes
      // the third; both are epoch millis, and null stays null.
      epics += Epic(
        id = row.itemId,
        friendlyId = issueKey,
        teamId = teamIdResolver(row.rowId),
        state = state,
        whenAppeared = normalizeDates(
          appeared = attributeValues[epicRowId, profile.whenAppearedAttributeSpec],
          workStarted = attributeValues[epicRowId, profile.whenWorkStartedAttributeSpec],
          completed = attributeValues[epicRowId, profile.whenCompletedAttributeSpec],
          state = state,
          now = now
        ).first?.let { Instant.ofEpochMilli(it) },
        whenCompleted = normalizeDates(
          appeared = attributeValues[epicRowId, profile.whenAppearedAttributeSpec],
          workStarted = attributeValues[epicRowId, profile.whenWorkStartedAttributeSpec],
          completed = attributeValues[epicRowId, profile.whenCompletedAttributeSpec],
          state = state,
          now = now
        ).third?.let { Instant.ofEpochMilli(it) },
        storiesCount = epicStories.size
      )
      stories += epicStories
    }

    return IssueSet(epics = epics, stories = stories)
  }

  /**
   * Returns epic row id to story row ids; loadIssues treats key 0 as stories without an epic.
   */
  private fun buildHierarchy(forest: Forest, allIssues: LongList): Map<Long, Collection<Long>> {
    val storiesQuery = whereClauseBuilder().storyTypes().buildQuery()
    val epicsQuery = whereClauseBuilder().epicTypes().buildQuery()
    val epicIds = LongOpenHashSet()
    val storyIds = LongOpenHashSet()
    helper.matchIssuesSorted(allIssues, storiesQuery, true, storyIds)
    helper.matchIssuesSorted(allIssues, epicsQuery, true, epicIds)
    val fi = IndexedForest(forest)
    val hierarchy: HashMultimap<Long, Long> = HashMultimap.create()
    val maybeEmptyEpics = mutableSetOf<Long>()
    val visitedStoryIssueIds = mutableSetOf<Long>()
    AgileCommonUtil.visitForest(
      fi,
      rowIssueCache,
      epicIds,
      storyIds,
      object : AgileForestVisitor() {
        override fun onStory(row: Int, context: AgileVisitorContext) {
          // Dedupes by issue id: if one story issue appears in several rows, only the first row
          // visited is kept, under that visit's detaRow.
          if (visitedStoryIssueIds.add(context.issueId)) {
            hierarchy.put(context.detaRow, context.row)
          }
        }

        override fun onEpic(epic: Long, context: AgileVisitorContext) {
          // Adds this epic row as a candidate and drops the rows in epicPath, so those rows get no
          // empty entry from this set.
          maybeEmptyEpics += context.row
          maybeEmptyEpics -= context.epicPath.toList()
        }
      }
    )

    // asMap is a view over the multimap; copying it into a mutable map lets the empty epics be
    // added below.
    val res = hierarchy.asMap().toMutableMap()
    // epics without any stories still get an entry
    for (epic in (maybeEmptyEpics - res.keys)) {
      res[epic] = listOf()
    }
    return res
  }

  private fun buildTeamsMap(teamQueries: Map<Long, Query>, allIssues: LongList): Map<Long, Long> {
    val teamIssueMap = mutableMapOf<Long, Long>()
    // When an issue matches several team queries, the later team in teamQueries iteration order
    // overwrites the earlier one; e.g. issue 10 matched by team 1 then team 2 ends up with team 2.
    for ((teamId, teamQuery) in teamQueries) {
      val teamIssueIds = LongOpenHashSet()
      helper.matchIssuesSorted(allIssues, teamQuery, true, teamIssueIds)
      val iterator = teamIssueIds.iterator()
      while (iterator.hasNext()) {
        val issueId = iterator.nextValue()
        teamIssueMap[issueId] = teamId
      }
    }

    return teamIssueMap
  }

  /**
   * A new spec is built from source.structureId on each access.
   */
  private val forestSpec
    get() = ForestSpec.structure(source.structureId)
}
