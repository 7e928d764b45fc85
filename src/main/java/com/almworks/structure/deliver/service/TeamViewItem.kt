/*
 * Immutable data holder that pairs a team's id and name with its issue source config, optional
 * source text and deliveries.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.IssueSourceConfig

data class TeamViewItem(
        val teamId: Long,
        val name: String,
        val issueSource: IssueSourceConfig,
        val issueSourceText: String?,
        val deliveries: List<Delivery>)
