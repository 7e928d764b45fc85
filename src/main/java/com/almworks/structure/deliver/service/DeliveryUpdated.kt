/*
 * Event that carries a delivery together with a second delivery, originalDelivery.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.Delivery

class DeliveryUpdated(
  delivery: Delivery,
  val originalDelivery: Delivery
) : DeliveryEvent(delivery)
