/*
 * Maps Delivery domain objects to and from DeliveryAO rows and adds lookups by workflow status.
 * toFields and assign write the same seven columns with the same encodings, and of reverses them.
 * Issue source and CFD params become serialized strings, the delivered instant becomes epoch
 * milliseconds, and the owner becomes its encoded string. Keeping those three methods in step is
 * what lets a saved delivery read back unchanged.
 */
package com.almworks.structure.deliver.ao

import com.almworks.jira.structure.api.permissions.PermissionSubject
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.cortex.domain.DEFAULT_WORKFLOW_STATUS_ID
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.domain.DeliveryWorkflowItem
import com.almworks.structure.cortex.util.deserialize
import com.almworks.structure.cortex.util.serialize

import java.time.Instant

import net.java.ao.DBParam

class DeliveryRepository(
  aoHelper: AOHelper

) : AORepository<Delivery, DeliveryAO>(aoHelper, DeliveryAO::class.java) {
  fun findByStatus(status: DeliveryWorkflowItem): List<Delivery> {
    // Matches on the workflow item's id alone; no other field of the item takes part in the query.
    return findBy(AOHelper.whereEq(STATUS_ID, status.id))
  }

  fun findByStatuses(statuses: List<DeliveryWorkflowItem>): List<Delivery> {
    return findBy(AOHelper.whereIn(STATUS_ID, statuses.map { it.id }))
  }

  override fun toFields(entity: Delivery): Array<DBParam> {
    return arrayOf(
      DBParam("C_NAME", entity.name),
      DBParam("C_ISSUE_SOURCE", entity.issueSource.serialize(DbIssueSourceConfig)),
      DBParam(STATUS_ID, entity.status.id ?: DEFAULT_WORKFLOW_STATUS_ID),
      DBParam("C_CFD_PARAMS", entity.cfdParams.serialize(DbCfdDeliveryParams)),
      DBParam("C_DATE_DELIVERED", entity.dateDelivered?.toEpochMilli()),
      DBParam("C_LEAD_KEY", entity.leadKey),
      DBParam("C_OWNER", entity.owner.toEncodedString())
    )
  }

  override fun assign(ao: DeliveryAO, entity: Delivery): DeliveryAO {
    ao.name = entity.name
    ao.issueSource = entity.issueSource.serialize(DbIssueSourceConfig)
    // A status with a null id is stored as DEFAULT_WORKFLOW_STATUS_ID, the same fallback toFields
    // uses, so neither path writes a null status column.
    ao.statusId = entity.status.id ?: DEFAULT_WORKFLOW_STATUS_ID
    ao.cfdParams = entity.cfdParams.serialize(DbCfdDeliveryParams)
    ao.dateDelivered = entity.dateDelivered?.toEpochMilli()
    ao.leadKey = entity.leadKey
    ao.owner = entity.owner.toEncodedString()
    return ao
  }

  /**
   * The status is rebuilt from its stored id only, a null delivered date stays null, and an owner
   * string that decodes to null becomes PermissionSubject.Anyone.
   */
  override fun of(ao: DeliveryAO): Delivery {
    return Delivery(
      ao.id,
      ao.name,
      deserialize(ao.issueSource, DbIssueSourceConfig),
      DeliveryWorkflow.of(ao.statusId),
      deserialize(ao.cfdParams, DbCfdDeliveryParams),
      ao.dateDelivered?.let { Instant.ofEpochMilli(it) },
      ao.leadKey,
      PermissionSubject.fromEncodedString(ao.owner) ?: PermissionSubject.Anyone()
    )
  }
}
