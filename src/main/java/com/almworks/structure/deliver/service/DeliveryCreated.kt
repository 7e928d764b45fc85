/*
 * Message announcing that a delivery was created, carrying that delivery.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.Delivery

class DeliveryCreated constructor(delivery: Delivery) : DeliveryEvent(delivery)
