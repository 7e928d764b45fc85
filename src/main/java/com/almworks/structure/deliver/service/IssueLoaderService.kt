/*
 * Picks and builds issue loaders for deliveries and team metrics by matching the kind of issue
 * source configuration. The service keeps the Structure, Jira and agile components given at
 * construction and passes them, with the caller's source, profile and current time, into each new
 * loader. Deliveries accept only structure-based sources and team metrics only JQL-based sources;
 * any other source type raises IllegalArgumentException.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.cortex.domain.IssueLoader
import com.almworks.structure.cortex.domain.IssueLoaderProfile
import com.almworks.structure.cortex.domain.IssueSourceConfig
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.StructureIssueSourceConfig
import com.almworks.structure.cortex.simulate.StructureReaderConfig
import com.atlassian.jira.issue.link.IssueLinkManager
import com.atlassian.query.Query
import java.time.Instant

class IssueLoaderService(
    private val attributeService: StructureAttributeService,
    private val forestService: ForestService,
    private val rowManager: RowManager,
    private val helper: StructurePluginHelper,
    private val luceneHelper: StructureLuceneHelper,
    private val ghIntegration: GreenHopperIntegration,
    private val linkManager: IssueLinkManager
) {
    /**
     * Builds a new loader on each call; teamQueries maps team ids to their queries and goes to the
     * loader unchanged.
     */
    fun getDeliveryLoader(
        source: IssueSourceConfig,
        teamQueries: Map<Long, Query>,
        profile: IssueLoaderProfile,
        now: Instant
    ): IssueLoader = when(source) {
        is StructureIssueSourceConfig -> {
            // The profile is cast to StructureReaderConfig, so a profile of another type throws
            // ClassCastException here.
            DeliveryStructureLoader(
                attributeService, forestService, rowManager, helper, ghIntegration,
                source, teamQueries, profile as StructureReaderConfig, now
            )
        }
        else -> {
            throw IllegalArgumentException("Delivery loader not found for config type \"${source.javaClass.name}\"")
        }
    }

    fun getTeamMetricsLoader(
        teamId: Long,
        source: IssueSourceConfig,
        profile: IssueLoaderProfile,
        now: Instant
    ): IssueLoader = when (source) {
        is JqlIssueSourceConfig -> {
            // Unlike the delivery loader, this one also gets the Lucene helper, the link manager
            // and the team id; the profile cast fails the same way.
            TeamMetricsJqlLoader(
                attributeService, forestService, rowManager, helper, ghIntegration, luceneHelper,
                linkManager, teamId, source, profile as StructureReaderConfig, now
            )
        }
        else -> {
            throw IllegalArgumentException("Team metrics loader not found for config type \"${source.javaClass.name}\"")
        }
    }
}
