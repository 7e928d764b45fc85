/*
 * Declares the table that stores each structure reader config as one non-null text column of
 * unlimited length, keyed by an auto-incremented id.
 */
package com.almworks.structure.deliver.ao

import net.java.ao.Accessor
import net.java.ao.Mutator
import net.java.ao.schema.AutoIncrement
import net.java.ao.schema.NotNull
import net.java.ao.schema.PrimaryKey
import net.java.ao.schema.StringLength
import net.java.ao.schema.Table

@Table(CONFIG_TABLE_NAME)
interface StructureConfigAO : AOEntity {
  @get:NotNull
  @get:AutoIncrement
  @get:PrimaryKey(ID)
  override val id: Long

  /**
   * The column name comes from CONFIG, and it must match the literal that
   * StructureConfigRepository.toFields writes.
   */
  @get:Accessor(CONFIG) @set:Mutator(CONFIG)
  @get:NotNull @get:StringLength(StringLength.UNLIMITED)
  var config: String
}

private const val CONFIG_TABLE_NAME = "STRUCTURE_CONFIG"
private const val CONFIG = "C_CONFIG"
