/*
 * Checks the host's permissions service against the rules site. It covers which structures count
 * as public once rules that apply other structures are followed, each user's level on a delivery
 * given by its issue source, and how refused view or edit checks fail. The tests switch the
 * signed-in user before each check because the checks read the current user.
 */
package com.almworks.structure.deliver.service

import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.permissions.PermissionLevel.EDIT
import com.almworks.jira.structure.api.permissions.PermissionLevel.VIEW
import com.almworks.jira.structure.api.permissions.PermissionSubject
import com.almworks.structure.cortex.domain.CfdDeliveryParams
import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.domain.DeliveryWorkflow
import com.almworks.structure.cortex.domain.IssueSourceConfig
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.StructureIssueSourceConfig
import com.almworks.structure.cortex.system.MissingException
import com.almworks.structure.deliver.example.DeliverHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import java.time.Instant

/** Public structures through ApplyStructure rules, and a delivery's permission taken from its structure. */
class PermissionRulesTest {
  /**
   * Signed in as alice, so the structures listed below are those alice may view.
   */
  private val host = DeliverHost(rulesSite(), 0).signIn("alice")
  private val permissions = host.permissionsService

  @Test
  fun `a structure is public when the last rule for anyone, applied ones included, gives view, and cycles end`() {
    val structures = host.structureManager.getAllStructures(VIEW)
    // The full list is passed along so that rules applying other structures can be resolved among
    // them.
    val public = structures.filter { permissions.isPublicStructure(it, structures) }.map { it.id }
    // 1: anyone VIEW; 2 applies 3, which gives VIEW and applies 2 back; 3 itself; 4 gives VIEW and then applies 5,
    // whose NONE for anyone comes last; 5 ends on NONE; 6 applies itself and a missing structure; 7 has user and group rules only
    assertEquals(listOf(1L, 2L, 3L, 6L), public)
  }

  /**
   * Every delivery here has id 5 and differs only in its issue source, so the expected messages
   * name #5.
   */
  private fun delivery(source: IssueSourceConfig) = Delivery(
    5, "Release", source, DeliveryWorkflow.PLANNING, CfdDeliveryParams(Instant.EPOCH, 0, emptyMap(), 0, null), null, null,
    PermissionSubject.Anyone()
  )

  @Test
  fun `a structure delivery takes each user's level on the structure, a JQL delivery is view-only for everyone`() {
    // null stands for an anonymous user; other names are looked up on the site.
    fun levels(source: IssueSourceConfig): List<PermissionLevel> =
      listOf("bob", "carol", null).map { permissions.getDeliveryPermission(delivery(source), it?.let(host.jira::getUser)) }
    // On structure 1, bob edits while carol and anonymous users view, so the delivery takes each
    // user's own level on that structure.
    assertEquals(listOf(EDIT, VIEW, VIEW), levels(StructureIssueSourceConfig(1)))
    // A JQL source gives VIEW even to bob, who can edit structure 1.
    assertEquals(listOf(VIEW, VIEW, VIEW), levels(JqlIssueSourceConfig("project = A")))
  }

  @Test
  fun `a user who may not view or edit a delivery is told it is missing`() {
    val roadmap = delivery(StructureIssueSourceConfig(1))
    host.signIn("bob")
    assertDoesNotThrow { permissions.checkEditDeliveryAllowed(roadmap) }
    host.signIn("carol")
    permissions.checkViewDeliveryAllowed(roadmap)
    // A refused edit is thrown as MissingException naming DeliveryAO #5, not as a permission
    // error.
    val denied = assertThrows<MissingException> { permissions.checkEditDeliveryAllowed(roadmap) }
    assertEquals("DeliveryAO (#5) not found", denied.message)
    // carol may not view structure 7, so a delivery over it cannot even be viewed.
    assertThrows<MissingException> { permissions.checkViewDeliveryAllowed(delivery(StructureIssueSourceConfig(7))) }
  }
}
