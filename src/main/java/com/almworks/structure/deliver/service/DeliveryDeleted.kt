/*
 * Message announcing that a delivery was deleted, carrying that delivery.
 */
package com.almworks.structure.deliver.service

import com.almworks.structure.cortex.domain.Delivery

class DeliveryDeleted constructor(delivery: Delivery) : DeliveryEvent(delivery)
