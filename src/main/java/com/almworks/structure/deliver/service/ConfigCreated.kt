/*
 * A config event subtype that is published when a reader config is created.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.simulate.StructureReaderConfig

class ConfigCreated(config: StructureReaderConfig, isDefaultConfig: Boolean) : ConfigEvent(config, isDefaultConfig)
