/*
 * Message carrying the delivery whose simulation run has just completed.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.system.Message

public class SimulationFinished(public val delivery: Delivery) : Message()
