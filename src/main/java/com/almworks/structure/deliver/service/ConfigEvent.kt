/*
 * A message base class that carries a reader config and whether it is the default one.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.simulate.StructureReaderConfig
import com.almworks.structure.cortex.system.Message

open class ConfigEvent(
  val config: StructureReaderConfig,
  val isDefaultConfig: Boolean
) : Message()
