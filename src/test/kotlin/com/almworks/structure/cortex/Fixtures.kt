/*
 * Builders shared by the cortex tests: a fixed NOW; stories, epics and a delivery with defaults
 * that tests override by name; a DistributionCreator with constant draws; and an I18nHelper that
 * echoes keys.
 */
package com.almworks.structure.cortex

import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.permissions.PermissionSubject
import com.almworks.structure.cortex.domain.CfdDeliveryParams
import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.domain.DeliveryWorkflowItem
import com.almworks.structure.cortex.domain.Epic
import com.almworks.structure.cortex.domain.IssueState
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.Story
import com.almworks.structure.cortex.domain.StoryType
import com.almworks.structure.cortex.simulate.DistributionCreator
import com.atlassian.jira.util.I18nHelper
import org.apache.commons.math3.distribution.EnumeratedIntegerDistribution
import java.time.Duration
import java.lang.reflect.Proxy
import java.time.Instant

/** A Wednesday, noon UTC. */
internal val NOW: Instant = Instant.parse("2024-03-13T12:00:00Z")

internal fun days(n: Long): Duration = Duration.ofDays(n)

/**
 * workDone defaults to whether the state is DONE, and consistent defaults to true. The key is
 * "S-<id>".
 */
internal fun story(
  id: Long, team: Long, state: IssueState,
  appeared: Instant? = null, started: Instant? = null, completed: Instant? = null,
  type: StoryType = StoryType.STORY, workDone: Boolean = state == IssueState.DONE, consistent: Boolean = true
) = Story(CoreIdentities.issue(id), "S-$id", team, null, state, appeared, started, completed, workDone, consistent, type)

/**
 * Epic ids are offset by 1000, so epic 1 is issue 1001 with key "E-1" and does not clash with
 * stories numbered from 1.
 */
internal fun epic(id: Long, team: Long, stories: Int, state: IssueState = IssueState.DONE) =
  Epic(CoreIdentities.issue(1000 + id), "E-$id", team, state, null, null, stories)

/**
 * Always delivery 1 with a JQL source. Its params carry a date 30 days after NOW and the given
 * per-team params, which together with the status are the only parts tests change.
 */
internal fun delivery(
  status: DeliveryWorkflowItem = DeliveryWorkflow.IN_PROGRESS,
  teamParams: Map<Long, CfdTeamParams> = emptyMap()
) = Delivery(
  1L, "Release", JqlIssueSourceConfig("project = A"), status,
  CfdDeliveryParams(NOW.plus(days(30)), 0, teamParams, 0, null), null, null, PermissionSubject.Anyone()
)

/** Every draw gives [value]. */
internal fun fixedDraws(value: Int) = object : DistributionCreator {
  // The mean is ignored; a one-value distribution returns value on every sample.
  override fun create(mean: Double) = EnumeratedIntegerDistribution(intArrayOf(value))
}

/** getText gives the key, followed by the arguments when there are any; other members are not used. */
internal val keyI18n: I18nHelper = Proxy.newProxyInstance(
  I18nHelper::class.java.classLoader, arrayOf(I18nHelper::class.java)
) { _, method, args ->
  check(method.name == "getText") { "unused in these tests: ${method.name}" }
  // The second argument, when present and not null, is taken as the argument array: getText("k")
  // gives "k", and getText("k", arrayOf(1, 2)) gives "k[1, 2]".
  val arguments = (args.getOrNull(1) as Array<*>?)?.toList() ?: emptyList<Any?>()
  args[0] as String + if (arguments.isEmpty()) "" else arguments.toString()
} as I18nHelper
