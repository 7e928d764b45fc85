/*
 * Declares the TEAM table: an auto-incremented id, a non-null name and a non-null serialized issue
 * source.
 */
package com.almworks.structure.deliver.ao

import net.java.ao.Accessor
import net.java.ao.Mutator
import net.java.ao.schema.AutoIncrement
import net.java.ao.schema.NotNull
import net.java.ao.schema.PrimaryKey
import net.java.ao.schema.StringLength
import net.java.ao.schema.Table

@Table(TEAM_TABLE_NAME)
interface TeamAO : AOEntity {
  @get:NotNull
  @get:AutoIncrement
  @get:PrimaryKey(ID)
  override val id: Long

  /**
   * Names are limited to 190 characters, while the issue source below has no length limit because
   * it holds a serialized config.
   */
  @get:Accessor(NAME) @set:Mutator(NAME)
  @get:NotNull @get:StringLength(190)
  var name: String

  @get:Accessor(ISSUE_SOURCE) @set:Mutator(ISSUE_SOURCE)
  @get:NotNull @get:StringLength(StringLength.UNLIMITED)
  var issueSource: String
}

private const val TEAM_TABLE_NAME = "TEAM"
private const val NAME = "C_NAME"
private const val ISSUE_SOURCE = "C_ISSUE_SOURCE"
