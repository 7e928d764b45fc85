/*
 * Manages deliveries: reads go through a cache that maps a workflow status id to every delivery in
 * that status, are then filtered by the caller's permission and can be turned into view items
 * enriched with simulation results. Every change first loads the stored delivery through
 * getDelivery, checks edit rights, validates input and builds a new immutable Delivery. It then
 * saves it, invalidates the cache entry of each status touched and publishes a created, updated or
 * deleted event. Because reads trust the cache, a write that skips invalidation leaves stale lists
 * until expiry. The user cache feeds only the "lead" sort order.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.permissions.PermissionSubject
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.cortex.domain.CfdDeliveryParams
import com.almworks.structure.cortex.domain.CfdStatus
import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.domain.DEFAULT_WORKFLOW_STATUS_ID
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.domain.DeliveryWorkflowItem
import com.almworks.structure.cortex.domain.getDisplayText
import com.almworks.structure.cortex.simulate.getStatusLight
import com.almworks.structure.cortex.simulate.hasStatusLight
import com.almworks.structure.cortex.system.InvalidOperationException
import com.almworks.structure.cortex.system.MessageAware
import com.almworks.structure.cortex.util.Page
import com.almworks.structure.cortex.util.Paging
import com.almworks.structure.cortex.util.getPage
import com.almworks.structure.deliver.ao.DeliveryRepository
import com.almworks.structure.deliver.rest.dto.RestUser
import com.atlassian.jira.avatar.AvatarService
import com.atlassian.jira.user.ApplicationUser
import java.time.Instant

@MessageAware
class DeliveryService (
  private val deliveryRepository: DeliveryRepository,
  private val simulationService: SimulationService,
  private val structureManager: StructureManager,
  private val helper: StructurePluginHelper,
  private val avatarService: AvatarService,
  private val messageBus: MessageBusService,
  private val permissionsService: PermissionsService,
  syncToolsFactory: SyncToolsFactory)
: CachingComponent
{
  // Loaded on a miss by DeliveryLoader; the lists are shared by all users, so permission filtering
  // must happen after each get.
  private val deliveryCache = syncToolsFactory.getCache(
    DELIVERIES_CACHE_NAME,
    CommonCacheSettings.slowlyExpiring(DELIVERIES_CACHE_EXPIRY_PROP_NAME),
    DeliveryLoader())

  // Keyed by user key; public because the top-level sorted() function receives it, and a key with
  // no matching user still yields an entry with null name and avatar.
  val restUserCache = syncToolsFactory.getCache(
    REST_USER_CACHE_NAME,
    CommonCacheSettings.slowlyExpiring(REST_USER_CACHE_EXPIRY_PROP_NAME),
    RestUserLoader())

  // Queries the repository for the single status whose id is the cache key, with no permission
  // check.
  private inner class DeliveryLoader: Cache.Loader<Long, List<Delivery>> {
    override fun load(key: Long): List<Delivery> {
      val status = DeliveryWorkflow.of(key)
      return deliveryRepository.findByStatuses(listOf(status))
    }
  }

  // The avatar URL is resolved for whoever is logged in when the entry loads, and that cached
  // entry is then returned to every later caller.
  private inner class RestUserLoader: Cache.Loader<String, RestUser> {
    override fun load(key: String): RestUser {
      val currentUser = helper.authenticationContext.loggedInUser
      return helper.userManager.getUserByKey(key)?.let { user ->
        RestUser(key, user.displayName, avatarService.getAvatarURL(currentUser, user).toString())
      } ?: RestUser(key, null, null)
    }
  }

  // Drops every cached status list and user entry, so the next reads go back to the repository and
  // user manager.
  override fun clearCaches() {
    deliveryCache.invalidateAll()
    restUserCache.invalidateAll()
  }

  // Neither cache is keyed by the viewing user, so nothing is dropped for a single user.
  override fun clearUserCaches(user: ApplicationUser) { }

  // Builds an unsaved delivery with null id, the default workflow status, no date delivered and no
  // team params; the owner is the current user, or Anyone when there is none. The asserts only run
  // with assertions enabled, otherwise a missing field fails at the !! below, so callers validate
  // first.
  private fun DeliveryProps.newModel(): Delivery {
    assert(name != null)
    assert(issueSource != null)
    assert(cfdParams != null)
    return Delivery(
      id = null,
      name = name!!,
      issueSource = newModel(issueSource!!),
      status = DeliveryWorkflow.of(DEFAULT_WORKFLOW_STATUS_ID),
      cfdParams = cfdParams!!.newModel(),
      dateDelivered = null,
      leadKey = leadKey,
      owner = helper.user?.let { PermissionSubject.JiraUser(it) } ?: PermissionSubject.Anyone())
  }

  // Takes name, issue source, CFD settings and lead from props, but keeps id, status, delivery
  // date, owner and team params from the stored model.
  private fun DeliveryProps.mergeModel(model: Delivery): Delivery {
    assert(name != null)
    assert(issueSource != null)
    assert(cfdParams != null)
    return Delivery(
      id = model.id,
      name = name!!,
      issueSource = newModel(issueSource!!),
      status = model.status,
      cfdParams = cfdParams!!.mergeModel(model.cfdParams),
      dateDelivered = model.dateDelivered,
      leadKey = leadKey,
      owner = model.owner)
  }

  // Fails with a localized message naming the current status when the workflow forbids moving from
  // it to the requested one.
  private fun checkStatusChange(oldStatus: DeliveryWorkflowItem, newStatus: DeliveryWorkflowItem) {
    if (oldStatus.couldNotTransferTo(newStatus)) {
      throw InvalidOperationException("Delivery status was already changed to ${oldStatus.name}.",
        "sd.exception.status-change.message", helper.i18n.getText("sd.ui.common.delivery-status.${oldStatus.name}.name"))
    }
  }

  // Fills missing team plan values from the latest simulation when a delivery starts. Because &&
  // binds tighter than ||, a team is left untouched when all three plans are set or its simulation
  // status is not OK. Example: plans (null, 5, null) with an OK result of throughput 3.2 and 4
  // stories per epic become (3.2, 5, 4). Only teams present in the simulation results survive,
  // since the map is rebuilt from teamResults.
  private fun commitTeamPlans(deliveryId: Long, cfdParams: CfdDeliveryParams): CfdDeliveryParams {
    val simulation = simulationService.getCfd(deliveryId)
    return cfdParams.copy(teamParams = simulation.teamResults.mapValues { (teamId, result) ->
      val params = cfdParams.teamParams[teamId] ?: CfdTeamParams()
      if (params.weeklyThroughputPlan != null &&
          params.epicsPlan != null &&
          params.averagePerEpicPlan != null ||
          result.status != CfdStatus.OK) {
        params
      } else {
        params.copy(
          weeklyThroughputPlan = params.weeklyThroughputPlan ?: result.throughputActual,
          epicsPlan = params.epicsPlan ?: result.epicsActual,
          averagePerEpicPlan = params.averagePerEpicPlan ?: result.storiesPerEpic
        )
      }
    })
  }

  /** Returns all user-visible deliveries with specified statuses.*/
  fun getUserVisibleDeliveries(statuses: List<DeliveryWorkflowItem>): List<Delivery> {
    // Results follow the order of the given statuses; each status needs a non-null id, and a
    // status listed twice yields its deliveries twice.
    val result = mutableListOf<Delivery>()
    val user = helper.user

    statuses.forEach { status ->
      val deliveries = deliveryCache.get(status.id!!)
      deliveries.forEach { delivery ->
        val level = permissionsService.getDeliveryPermission(delivery, user)
        if (level.includes(PermissionLevel.VIEW)) {
          result.add(delivery)
        }
      }
    }

    return result
  }

  fun getUserVisibleDelivery(deliveryId: Long): Delivery? {
    // Searches the four status lists in this order, loading each one on a miss, and returns null
    // for a delivery found in none of them.
    val delivery = deliveryCache.get(DeliveryWorkflow.IN_PROGRESS.id!!).find { it.id == deliveryId }
        ?: deliveryCache.get(DeliveryWorkflow.PLANNING.id!!).find { it.id == deliveryId }
        ?: deliveryCache.get(DeliveryWorkflow.BACKLOG.id!!).find { it.id == deliveryId }
        ?: deliveryCache.get(DeliveryWorkflow.DONE.id!!).find { it.id == deliveryId }
        ?: return null

    val level = permissionsService.getDeliveryPermission(delivery, helper.user)

    // Null means either not found or not viewable, and callers cannot tell which.
    return if (level.includes(PermissionLevel.VIEW)) delivery else null
  }

  private fun buildDeliveryViewItem(delivery: Delivery,
                                    user: ApplicationUser): DeliveryViewItem {
    // The simulation result may be null, which leaves CFD status, status light, trending date and
    // throughput all null.
    val level = permissionsService.getDeliveryPermission(delivery, user)
    val cfdResult = simulationService.getDeliveryCfdOrNull(delivery)
    return DeliveryViewItem(
        deliveryId = delivery.id!!,
        name = delivery.name,
        status = delivery.status,
        issueSource = delivery.issueSource,
        issueSourceText = delivery.issueSource.getDisplayText(structureManager, helper.i18n),
        cfdStatus = cfdResult?.status,
        statusLight = if (delivery.hasStatusLight() && cfdResult != null) {
          // A status light is only computed when the delivery supports one and a simulation result
          // exists.
          getStatusLight(cfdResult, delivery.cfdParams.gracePeriodPercent)
        } else null,
        targetDate = delivery.cfdParams.targetDate,
        trendingDate = cfdResult?.completion?.let { (mean, _) -> Instant.ofEpochMilli(mean) },
        cumulativeThroughput = cfdResult?.cumulativeThroughput,
        dateDelivered = delivery.dateDelivered,
        leadKey = delivery.leadKey,
        ownerString = delivery.owner.toEncodedString(),
        permissionLevel = level)
  }

  fun getDeliveryViewItems(statusId: Long, nameFilter: String?, paging: Paging): Page<DeliveryViewItem> {
    val status = DeliveryWorkflow.of(statusId)
    // A null or blank filter keeps every visible delivery; otherwise the name must contain it,
    // ignoring case.
    val deliveries = getUserVisibleDeliveries(listOf(status))
        .filter { nameFilter.isNullOrBlank() || it.name.contains(nameFilter, ignoreCase = true) }
    val user = helper.user

    // Every matching item is built and sorted before paging, so the page total is the full
    // filtered count.
    val items = deliveries.map { delivery ->
      buildDeliveryViewItem(delivery, user)
    }.sorted(paging.sortBy, paging.sortOrder, restUserCache)

    return Page(items.getPage(paging), items.size)
  }

  fun getDeliveryViewItem(deliveryId: Long): DeliveryViewItem? {
    val delivery = getUserVisibleDelivery(deliveryId) ?: return null
    return buildDeliveryViewItem(delivery, helper.user)
  }

  fun updateTeamAdjustment(deliveryId: Long,
                           teamId: Long,
                           props: CfdTeamParamsProps): Delivery {
    // Reads from the repository rather than the cache, and getDelivery already enforces view
    // rights before the edit check.
    val originalDelivery = getDelivery(deliveryId)
    permissionsService.checkEditDeliveryAllowed(originalDelivery)

    CfdTeamParamsProps.PropsValidator.validate(props, helper.i18n)

    val teamAdjustment = props.newModel()
    // Map addition replaces any existing entry for this team wholesale, including its ignore flag.
    val adjustedTeamParams = originalDelivery.cfdParams.teamParams + (teamId to teamAdjustment)
    val delivery = Delivery(
        id = originalDelivery.id,
        name = originalDelivery.name,
        issueSource = originalDelivery.issueSource,
        status = originalDelivery.status,
        cfdParams = originalDelivery.cfdParams.copy(teamParams = adjustedTeamParams),
        dateDelivered = originalDelivery.dateDelivered,
        leadKey = originalDelivery.leadKey,
        owner = originalDelivery.owner)

    deliveryRepository.save(delivery)
    // Status is unchanged here, so only its one cached list needs dropping.
    deliveryCache.invalidate(delivery.status.id!!)

    messageBus.publish(DeliveryUpdated(delivery, originalDelivery))

    return delivery
  }

  fun updateTeamIgnore(deliveryId: Long,
                       teamId: Long,
                       ignore: Boolean): Delivery {
    val originalDelivery = getDelivery(deliveryId)
    permissionsService.checkEditDeliveryAllowed(originalDelivery)

    // Keeps the team's other plan values and creates default params when the team had none.
    val teamParams = originalDelivery.cfdParams.teamParams[teamId]
        ?.copy(ignore = ignore)
        ?: CfdTeamParams(ignore = ignore)

    val adjustedTeamParams = originalDelivery.cfdParams.teamParams + (teamId to teamParams)
    val delivery = Delivery(
        id = originalDelivery.id,
        name = originalDelivery.name,
        issueSource = originalDelivery.issueSource,
        status = originalDelivery.status,
        cfdParams = originalDelivery.cfdParams.copy(teamParams = adjustedTeamParams),
        dateDelivered = originalDelivery.dateDelivered,
        leadKey = originalDelivery.leadKey,
        owner = originalDelivery.owner)

    deliveryRepository.save(delivery)
    deliveryCache.invalidate(delivery.status.id!!)

    messageBus.publish(DeliveryUpdated(delivery, originalDelivery))

    return delivery
  }

  fun clearTeamAdjustments(deliveryId: Long): Delivery {
    val originalDelivery = getDelivery(deliveryId)
    permissionsService.checkEditDeliveryAllowed(originalDelivery)

    // Empties all team params, which also clears every ignore flag.
    val delivery = Delivery(
        id = originalDelivery.id,
        name = originalDelivery.name,
        issueSource = originalDelivery.issueSource,
        status = originalDelivery.status,
        cfdParams = originalDelivery.cfdParams.copy(teamParams = emptyMap()),
        dateDelivered = originalDelivery.dateDelivered,
        leadKey = originalDelivery.leadKey,
        owner = originalDelivery.owner)

    deliveryRepository.save(delivery)
    deliveryCache.invalidate(delivery.status.id!!)

    messageBus.publish(DeliveryUpdated(delivery, originalDelivery))

    return delivery
  }

  fun getDeliveries(filter: DeliveryFilter): List<Delivery> {
    // Bypasses the cache and reads straight from the repository, then keeps only viewable
    // deliveries.
    val deliveries = if (filter.status != null) deliveryRepository.findByStatus(filter.status) else deliveryRepository.list()
    val user = helper.user

    return deliveries.filter { d -> permissionsService.isViewDeliveryAllowed(d, user) }
  }

  fun getDelivery(id: Long): Delivery {
    val delivery = deliveryRepository.get(id)
    // Throws when the current user may not view the delivery.
    permissionsService.checkViewDeliveryAllowed(delivery)
    return delivery
  }

  fun createDelivery(props: DeliveryProps): Delivery {
    permissionsService.checkCreateDeliveryAllowed()

    DeliveryProps.PropsValidator.validate(props, helper.i18n)

    val delivery = props.newModel()
    deliveryRepository.save(delivery)

    // A new delivery always starts in the default status, so only that list is dropped.
    deliveryCache.invalidate(delivery.status.id!!)
    messageBus.publish(DeliveryCreated(delivery))

    return delivery
  }

  fun updateDelivery(deliveryId: Long, props: DeliveryProps): Delivery {
    val originalDelivery = getDelivery(deliveryId)
    permissionsService.checkEditDeliveryAllowed(originalDelivery)

    DeliveryProps.PropsValidator.validate(props, helper.i18n)

    val delivery = props.mergeModel(originalDelivery)
    return processDeliveryUpdate(delivery, originalDelivery)
  }

  fun deleteDelivery(deliveryId: Long) {
    val originalDelivery = getDelivery(deliveryId)
    permissionsService.checkEditDeliveryAllowed(originalDelivery)

    deliveryRepository.delete(deliveryId)

    // Uses the stored status to find which cached list still holds the deleted delivery.
    deliveryCache.invalidate(originalDelivery.status.id!!)
    messageBus.publish(DeliveryDeleted(originalDelivery))
  }

  fun changeStatus(deliveryId: Long, newStatusId: Long): Delivery {
    val originalDelivery = getDelivery(deliveryId)
    permissionsService.checkEditDeliveryAllowed(originalDelivery)

    val newStatus = DeliveryWorkflow.of(newStatusId)

    // Re-selecting the current status neither saves nor publishes an event.
    if (originalDelivery.status == newStatus) {
      // nothing changed
      return originalDelivery
    }

    checkStatusChange(originalDelivery.status, newStatus)

    // The delivery date is stamped on entering DONE and cleared on any other move, including
    // reopening from DONE.
    val newDateDelivered = if (DeliveryWorkflow.DONE == newStatus) Instant.now() else null
    // Team plans are committed only on the PLANNING to IN_PROGRESS move.
    val newCfdParams = if (originalDelivery.status == DeliveryWorkflow.PLANNING
        && newStatus == DeliveryWorkflow.IN_PROGRESS) {
      commitTeamPlans(originalDelivery.id!!, originalDelivery.cfdParams)
    } else originalDelivery.cfdParams

    val delivery = Delivery(
        id = originalDelivery.id,
        name = originalDelivery.name,
        issueSource = originalDelivery.issueSource,
        status = newStatus,
        cfdParams = newCfdParams,
        dateDelivered = newDateDelivered,
        leadKey = originalDelivery.leadKey,
        owner = originalDelivery.owner)

    return processDeliveryUpdate(delivery, originalDelivery)
  }

  private fun processDeliveryUpdate(delivery: Delivery,
                                    originalDelivery: Delivery
  ): Delivery {
    deliveryRepository.save(delivery)
    deliveryCache.invalidate(delivery.status.id!!)
    // A status change moves the delivery between two cached lists, so both keys must be
    // invalidated.
    if (delivery.status.id != originalDelivery.status.id) {
      deliveryCache.invalidate(originalDelivery.status.id!!)
    }
    messageBus.publish(DeliveryUpdated(delivery, originalDelivery))
    return delivery
  }
}

/**
 * Cache name passed to the sync tools factory; the expiry property names below select each cache's
 * timeout.
 */
private const val DELIVERIES_CACHE_NAME = "deliver.DeliveriesCache"

private const val DELIVERIES_CACHE_EXPIRY_PROP_NAME = "structure.deliver.cache.DeliveriesCache.timeout"

private const val REST_USER_CACHE_NAME = "deliver.DeliveryRestUserCache"

private const val REST_USER_CACHE_EXPIRY_PROP_NAME = "structure.deliver.cache.DeliveryRestUserCache.timeout"

fun List<DeliveryViewItem>.sorted(fieldName: String?,
          sortOrder: String?, users: Cache<String, RestUser>): List<DeliveryViewItem> {
  // Descending when sortOrder starts with "desc" in any case, for example "DESC" or "descending";
  // null means ascending.
  val desc = sortOrder?.startsWith("desc", true) == true
  val comparator = if (desc) STRING_COMPARATOR_DESC else STRING_COMPARATOR_ASC
  return when (fieldName) {
    "name" -> sortedWith(Comparator { o1, o2 -> comparator.compare(o1.name, o2.name) })
    "lead" -> sortedWith(Comparator { o1, o2 ->
      val u1 = o1.leadKey?.let { users.get(it)?.name } ?: ""
      // A missing lead, or a user with no display name, sorts as the empty string.
      val u2 = o2.leadKey?.let { users.get(it)?.name } ?: ""
      comparator.compare(u1, u2)
    })
    "issueSource" -> sortedWith(Comparator { o1, o2 -> comparator.compare(o1.issueSourceText ?: "", o2.issueSourceText ?: "") })
    "statusId" -> if (desc)
      // Nullable keys use Kotlin's natural ordering, where null counts as smallest, so nulls come
      // first ascending and last descending.
      sortedByDescending { it.status }
    else
      sortedBy { it.status }
    "cumulativeThroughput" -> if (desc)
      sortedByDescending { it.cumulativeThroughput }
    else
      sortedBy { it.cumulativeThroughput }
    "targetDate" -> if (desc) sortedByDescending { it.targetDate }
    else sortedBy { it.targetDate }
    "trendingDate" -> if (desc)
      sortedByDescending { it.trendingDate }
    else
      sortedBy { it.trendingDate }
    else -> sortedWith(Comparator { o1, o2 -> comparator.compare(o1.name, o2.name) })
  }
}

/**
 * Timestamps arrive as epoch milliseconds; team params always start empty and are added later per
 * team.
 */
fun CfdDeliveryParamsProps.newModel(): CfdDeliveryParams {
  assert(targetDate != null)
  assert(trainingDays != null)
  assert(gracePeriodPercent != null)
  return CfdDeliveryParams(
    Instant.ofEpochMilli(targetDate!!),
    trainingDays!!,
    emptyMap(),
    gracePeriodPercent!!,
    chartStartDate?.let { Instant.ofEpochMilli(it) }
  )
}

/**
 * Same conversion as newModel, but keeps the existing team params so editing delivery settings
 * does not drop them.
 */
fun CfdDeliveryParamsProps.mergeModel(model: CfdDeliveryParams): CfdDeliveryParams {
  assert(targetDate != null)
  assert(trainingDays != null)
  assert(gracePeriodPercent != null)
  return CfdDeliveryParams(
    targetDate!!.let { Instant.ofEpochMilli(it) },
    trainingDays!!,
    model.teamParams,
    gracePeriodPercent!!,
    chartStartDate?.let { Instant.ofEpochMilli(it) }
  )
}

/**
 * Copies the plan values and ignore flag field for field, with no defaults applied.
 */
fun CfdTeamParamsProps.newModel(): CfdTeamParams {
  return CfdTeamParams(
      weeklyThroughputPlan, epicsPlan, averagePerEpicPlan, ignore)
}
