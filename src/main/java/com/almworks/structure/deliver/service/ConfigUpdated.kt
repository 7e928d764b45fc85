/*
 * Event carrying a changed config plus a flag for whether it is the default.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.simulate.StructureReaderConfig

class ConfigUpdated constructor(config: StructureReaderConfig, isDefaultConfig: Boolean) : ConfigEvent(config, isDefaultConfig)
