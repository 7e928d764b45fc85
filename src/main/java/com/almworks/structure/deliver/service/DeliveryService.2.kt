package com.almworks.structure.deliver.service

import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.cortex.domain.CfdDeliveryParams
import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.deliver.rest.dto.RestUser
import java.time.Instant

private const val DELIVERIES_CACHE_NAME = "deliver.DeliveriesCache"

private const val DELIVERIES_CACHE_EXPIRY_PROP_NAME = "structure.deliver.cache.DeliveriesCache.timeout"

private const val REST_USER_CACHE_NAME = "deliver.DeliveryRestUserCache"

private const val REST_USER_CACHE_EXPIRY_PROP_NAME = "structure.deliver.cache.DeliveryRestUserCache.timeout"

fun List<DeliveryViewItem>.sorted(fieldName: String?,
          sortOrder: String?, users: Cache<String, RestUser>): List<DeliveryViewItem> {
  // A null order, or one not starting with "desc" in any case, sorts ascending; "DESC" and
  // "descending" both sort descending.
  val desc = sortOrder?.startsWith("desc", true) == true
  val comparator = if (desc) STRING_COMPARATOR_DESC else STRING_COMPARATOR_ASC
  // A null or unrecognised field name falls back to ordering by name.
  return when (fieldName) {
    "name" -> sortedWith(Comparator { o1, o2 -> comparator.compare(o1.name, o2.name) })
    "lead" -> sortedWith(Comparator { o1, o2 ->
      val u1 = o1.leadKey?.let { users.get(it)?.name } ?: ""
      // A missing lead key or a user absent from the cache sorts as an empty name, so ahead of
      // named leads in ascending order.
      val u2 = o2.leadKey?.let { users.get(it)?.name } ?: ""
      comparator.compare(u1, u2)
    })
    "issueSource" -> sortedWith(Comparator { o1, o2 -> comparator.compare(o1.issueSourceText ?: "", o2.issueSourceText ?: "") })
    "statusId" -> if (desc)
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

fun CfdDeliveryParamsProps.newModel(): CfdDeliveryParams {
  // Kotlin assert is checked only when JVM assertions are enabled; otherwise a null here surfaces
  // as a NullPointerException from the !! below.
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
 * Replaces every field from these props but keeps the team params of the existing model, whereas
 * newModel starts with an empty map.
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

fun CfdTeamParamsProps.newModel(): CfdTeamParams {
  return CfdTeamParams(
      weeklyThroughputPlan, epicsPlan, averagePerEpicPlan, ignore)
}
