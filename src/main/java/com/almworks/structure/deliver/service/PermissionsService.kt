/*
 * Answers permission questions about deliveries and tells whether a structure is public. The is*
 * methods take an explicit user, which may be null, and return a Boolean. The matching check*
 * methods read the current user from the plugin helper and throw when it is denied. A delivery
 * whose issue source is a structure inherits that structure's permission for the user, and any
 * other delivery grants VIEW. The public-structure test folds the structure's rules in order and
 * follows ApplyStructure rules into the supplied delegates.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.permissions.PermissionRule
import com.almworks.jira.structure.api.permissions.PermissionSubject
import com.almworks.jira.structure.api.structure.Structure
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.cortex.domain.DeliverySecurityInfo
import com.almworks.structure.cortex.domain.StructureIssueSourceConfig
import com.almworks.structure.cortex.system.ForbiddenException
import com.almworks.structure.cortex.system.entityMissing
import com.atlassian.jira.user.ApplicationUser

public class PermissionsService constructor(
    private val helper: StructurePluginHelper,
    private val structureManager: StructureManager
) {

  /**
   * A public structure is a structure that everyone is permitted to view
   */
  public fun isPublicStructure(structure: Structure, delegates: List<Structure>): Boolean =
      findEveryonePermission(structure, delegates, PermissionLevel.NONE, null).includes(PermissionLevel.VIEW)

  /**
   * Starts from pass and lets each rule in order replace the level, so the last matching rule
   * wins. For example, [SetLevel(Anyone, VIEW), SetLevel(a group, EDIT)] gives VIEW, because the
   * group rule passes the level through. A null rule list returns pass unchanged.
   */
  private fun findEveryonePermission(structure: Structure, delegates: List<Structure>,
      pass: PermissionLevel, stack: List<Long>?): PermissionLevel {
    var result = pass
    structure.permissions?.forEach { result = checkPermission(it, result, structure, delegates, stack) }
    return result
  }

  private fun checkPermission(permission: PermissionRule?, pass: PermissionLevel, structure: Structure,
      delegates: List<Structure>, stack: List<Long>?): PermissionLevel {
    if (permission == null) return pass
    if (permission is PermissionRule.SetLevel) {
      return if (permission.subject is PermissionSubject.Anyone) permission.level else pass
    }
    if (permission is PermissionRule.ApplyStructure) {
      val id = permission.structureId ?: return pass
      // The first call has a null stack and creates the list. Nested calls receive that same
      // mutable list, so visited structure ids build up across the whole recursion.
      val checkStack = stack as? MutableList ?: mutableListOf()
      // Skipping a self-reference or an id already on the stack stops cycles such as A applying B
      // while B applies A.
      if (id == structure.id || id in checkStack) return pass
      checkStack += structure.id
      // Only structures in delegates are followed, and a referenced structure that is missing from
      // the list leaves the level unchanged.
      val delegate = delegates.find { it.id == id }
      // The delegate starts from the current level, so its rules act as if inlined at this point
      // of the rule list.
      return if (delegate != null) findEveryonePermission(delegate, delegates, pass, checkStack) else pass
    }
    return pass
  }

  public fun getDeliveryPermission(delivery: DeliverySecurityInfo, user: ApplicationUser?): PermissionLevel {
    val issueSrc = delivery.issueSource
    if (issueSrc is StructureIssueSourceConfig) {
      return structureManager.getStructurePermission(issueSrc.structureId, user)
    }
    // Any non-structure issue source grants VIEW to every user, including a null one.
    return PermissionLevel.VIEW
  }

  public fun isCreateDeliveryAllowed(user: ApplicationUser?): Boolean = helper.isCreateStructureAllowed(user)

  public fun checkCreateDeliveryAllowed() {
    val user = helper.user
    if (!isCreateDeliveryAllowed(user)) {
      throw ForbiddenException("Creating deliveries is not allowed", "sd.exception.delivery-creation-denied.message")
    }
  }

  public fun isViewDeliveryAllowed(delivery: DeliverySecurityInfo, user: ApplicationUser?): Boolean =
      getDeliveryPermission(delivery, user).includes(PermissionLevel.VIEW)

  public fun checkViewDeliveryAllowed(delivery: DeliverySecurityInfo): Unit {
    val user = helper.user
    if (!isViewDeliveryAllowed(delivery, user)) {
      // A denied view is reported as a missing DeliveryAO rather than as forbidden, so callers
      // cannot tell a hidden delivery from an absent one.
      throw entityMissing("DeliveryAO", delivery.deliveryId)
    }
  }

  public fun isEditDeliveryAllowed(delivery: DeliverySecurityInfo, user: ApplicationUser?): Boolean =
      getDeliveryPermission(delivery, user).includes(PermissionLevel.EDIT)

  public fun checkEditDeliveryAllowed(delivery: DeliverySecurityInfo): Unit {
    val user = helper.user
    if (!isEditDeliveryAllowed(delivery, user)) {
      throw entityMissing("DeliveryAO", delivery.deliveryId)
    }
  }

  /**
   * Users who may create structures, and admins, may manage configuration.
   */
  public fun isManageConfigAllowed(user: ApplicationUser?): Boolean =
      helper.isCreateStructureAllowed(user) || helper.isAdmin(user)

  public fun checkManageConfigAllowed() {
    val user = helper.user
    if (!isManageConfigAllowed(user)) {
      throw ForbiddenException("Manage config is not allowed", "sd.exception.manage-config.message")
    }
  }
}
