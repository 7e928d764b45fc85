/*
 * Maps Team objects to TeamAO rows. The name is copied as is, and the issue source is serialized
 * with DbIssueSourceConfig, the same format DeliveryRepository uses.
 */
package com.almworks.structure.deliver.ao

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.cortex.domain.Team
import com.almworks.structure.cortex.util.deserialize
import com.almworks.structure.cortex.util.serialize

import net.java.ao.DBParam

class TeamRepository(
  aoHelper: AOHelper

) : AORepository<Team, TeamAO>(aoHelper, TeamAO::class.java) {
  override fun toFields(entity: Team) = arrayOf(
    DBParam("C_NAME", entity.name),
    DBParam("C_ISSUE_SOURCE", entity.issueSource.serialize(DbIssueSourceConfig))
  )

  override fun assign(ao: TeamAO, entity: Team): TeamAO {
    ao.name = entity.name
    ao.issueSource = entity.issueSource.serialize(DbIssueSourceConfig)
    return ao
  }

  /**
   * Deserializing with the same DbIssueSourceConfig that toFields and assign use lets the issue
   * source read back in the form it was saved.
   */
  override fun of(ao: TeamAO): Team {
    return Team(
      ao.id,
      ao.name,
      deserialize(ao.issueSource, DbIssueSourceConfig)
    )
  }
}
