package com.almworks.structure.cortex.domain

/**
 * The id is a nullable var overriding Entity's, so it can be set after construction.
 */
class Team (
  override var id: Long?,
  val name: String,
  val issueSource: IssueSourceConfig
) : Entity
