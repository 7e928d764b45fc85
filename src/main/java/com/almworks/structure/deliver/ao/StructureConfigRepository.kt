/*
 * Persists a StructureReaderConfig as a single serialized string in StructureConfigAO and parses
 * that string back on read.
 */
package com.almworks.structure.deliver.ao

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.cortex.simulate.StructureReaderConfig
import com.almworks.structure.cortex.util.deserialize
import com.almworks.structure.cortex.util.serialize
import com.almworks.structure.deliver.rest.dto.RestStructureReaderConfig

import net.java.ao.DBParam

class StructureConfigRepository(
  aoHelper: AOHelper

) : AORepository<StructureReaderConfig, StructureConfigAO>(aoHelper, StructureConfigAO::class.java) {
  override fun toFields(entity: StructureReaderConfig): Array<DBParam> {
    return arrayOf(
      DBParam("C_CONFIG", entity.serialize(RestStructureReaderConfig.Factory))
    )
  }

  override fun assign(ao: StructureConfigAO, entity: StructureReaderConfig): StructureConfigAO {
    ao.config = entity.serialize(RestStructureReaderConfig.Factory)
    return ao
  }

  override fun of(ao: StructureConfigAO): StructureReaderConfig {
    // The row's id is set on the parsed config afterwards, so any id carried in the serialized
    // text is replaced by the database key.
    return deserialize(ao.config, RestStructureReaderConfig).also { it.id = ao.id }
  }
}
