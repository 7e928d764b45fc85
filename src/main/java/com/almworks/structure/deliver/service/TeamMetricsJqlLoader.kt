/*
 * Builds a team's issue history from a JQL issue source by parsing the configured JQL once and
 * narrowing it two ways. Recently updated story-type issues are expanded into a Structure forest,
 * whose issue rows and attribute values go to the inherited getStories. Recently updated done
 * epics are found by direct search, and their inward epic-link children are read from the Lucene
 * link index. Those children are reduced to story types in one batched match, so each Epic carries
 * a count of its story children. Stories and epics are returned together in one IssueSet.
 */
package com.almworks.structure.deliver.service

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.integers.LongObjListMap
import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.RowValues
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.darkfeature.DarkFeatures
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.issuelink.LinkDirection
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.commons.lucene.reader.IssueLinksIndexReader
import com.almworks.structure.commons.lucene.reader.LinkAccessor
import com.almworks.structure.cortex.domain.Epic
import com.almworks.structure.cortex.domain.IssueLoader
import com.almworks.structure.cortex.domain.IssueSet
import com.almworks.structure.cortex.domain.IssueState
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.simulate.StructureReaderConfig
import com.atlassian.jira.issue.link.Direction
import com.atlassian.jira.issue.link.IssueLinkManager
import com.atlassian.jira.jql.builder.JqlQueryBuilder
import com.atlassian.query.Query
import java.time.Instant

class TeamMetricsJqlLoader(
  attributeService: StructureAttributeService,
  forestService: ForestService,
  rowManager: RowManager,
  helper: StructurePluginHelper,
  ghIntegration: GreenHopperIntegration,
  private val luceneHelper: StructureLuceneHelper,
  private val linkManager: IssueLinkManager,
  val teamId: Long,
  val source: JqlIssueSourceConfig,
  profile: StructureReaderConfig,
  now: Instant
) :
  StructureForestReader(
    attributeService, forestService,
    rowManager, helper, ghIntegration, profile, now
  ),
  IssueLoader {

  override fun loadIssues(): IssueSet {
    // The same parsed query is the base for both the story and epic searches, and each adds its
    // own conditions with AND.
    val teamQuery: Query = helper.jqlQueryParser.parseQuery(source.jql)

    val stories = loadStories(teamQuery)
    val epics = loadEpics(teamQuery)

    return IssueSet(epics, stories)
  }

  private fun loadStories(teamQuery: Query): Collection<Story> {
    val lookBackInDays = DarkFeatures.getInteger(TEAM_HISTORY_TRAINING_DAYS_PROPERTY, TEAM_HISTORY_TRAINING_DAYS)
    // The look-back comes from a dark-feature integer with a default, plus one day; for example 30
    // gives the relative date string "-31d".
    val query = JqlQueryBuilder.newBuilder(teamQuery).where().and()
      .updated().gtEq().string("-${lookBackInDays + 1}d").and()
      .storyTypes()
      .buildQuery()

    val jql = helper.searchService.getJqlString(query)
    // The inserter transform adds the issues matching the narrowed JQL to the forest built from
    // the base query.
    val forestSpec = ForestSpec.sQuery("jql", "project is EMPTY")
      .transform(
        "com.almworks.jira.structure:inserter-jql", mapOf(
          "jql" to jql,
          "limit" to 0
        )
      )

    val forestSource: ForestSource = forestService.getForestSource(forestSpec)
    val forest: Forest = forestSource.latest.forest

    val attributeValues: RowValues = readAttributeValues(forest)

    val allIssueRows = arrayListOf<Long>()
    // Only the row ids are kept; the resolved issue argument is ignored, and rows that do not
    // resolve to issues are never added.
    rowIssueCache.resolveRowIdsToIssues(forest.rows.iterator(), false) { rowId, _ ->
      allIssueRows.add(rowId)
    }

    // The lambda gives every story this loader's teamId.
    return getStories(allIssueRows, null, attributeValues) { teamId }
  }

  private fun loadEpics(teamQuery: Query): Collection<Epic> {
    // Without an epic link type, epic children cannot be read, so no epics are returned.
    val epicLinkType = ghIntegration.epicLinkType ?: return setOf()

    val lookBackInDays = DarkFeatures.getInteger(TEAM_HISTORY_EPICS_DAYS_PROPERTY, TEAM_HISTORY_EPICS_DAYS)
    val query = JqlQueryBuilder.newBuilder(teamQuery).where().and()
      .updated().gtEq().string("-${lookBackInDays + 1}d").and()
      .epicTypes()
      .and()
      .statusCategory().eq().string("done")
      .buildQuery()
    val epics = helper.searchQuery(query)
    // An empty search returns early and skips reading the link index.
    if (epics.size() == 0) return setOf()

    // The reader is set for inward links of the epic link type.
    val linkReader = IssueLinksIndexReader(
        epicLinkType.id,
        Direction.IN,
        LinkAccessor(linkManager, epicLinkType.id, LinkDirection.INWARD)
    )

    val links = LongObjListMap<LongList>()
    linkReader.readIssues(epics, luceneHelper)
    // After the merge, links maps each epic issue id to the list of issue ids linked to it.
    linkReader.mergeValuesInto(links)

    // Stories are filtered once across all epics, not once per epic.
    val stories = filterStories(links)

    val result = ArrayList<Epic>(links.size())
    val iterator = links.iterator()
    // Only epics that have an entry in links are turned into Epic objects.
    while (iterator.hasNext()) {
      val entry = iterator.next()
      // Epics that fail to convert are skipped
      runCatching {
        val itemId = CoreIdentities.issue(entry.left())
        val children = entry.right()
        // A null child list counts as zero stories.
        val storiesCount = if (children != null) countStories(children, stories) else 0
        // IssueState.DONE matches the statusCategory "done" condition used in the search.
        result.add(Epic(itemId, itemId.toSimplifiedString(), teamId, IssueState.DONE, null, null, storiesCount))
      }
    }

    return result
  }

  /**
   * Counts each child id found in the story set; a repeated id is counted each time, so children
   * [1, 2, 3] with stories {1, 3} give 2.
   */
  private fun countStories(epicIssues: LongList, stories: LongSet): Int {
    var count = 0
    val iterator = epicIssues.iterator()
    while (iterator.hasNext()) {
      val issueId = iterator.nextValue()
      if (stories.contains(issueId)) {
        count += 1
      }
    }
    return count
  }

  private fun filterStories(links: LongObjListMap<LongList>): LongSet {
    val allIssues = LongArray().apply {
      val iterator = links.iterator()
      while (iterator.hasNext()) {
        val children = iterator.next().right()
        if (children != null) {
          addAll(children)
        }
      }
      // Sorting and removing duplicates means an issue linked under two epics is matched only
      // once.
      sortUnique()
    }

    val storiesQuery = whereClauseBuilder()
      .storyTypes()
      .buildQuery()

    return LongOpenHashSet().apply {
      // The matching ids are written into the new set, which becomes the result.
      helper.matchIssuesSorted(allIssues, storiesQuery, true, this)
    }
  }
}
