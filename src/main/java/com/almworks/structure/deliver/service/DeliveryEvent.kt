/*
 * Open base message that carries the affected delivery to its created and deleted subclasses.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.Delivery
import com.almworks.structure.cortex.system.Message

open class DeliveryEvent(val delivery: Delivery) : Message()
