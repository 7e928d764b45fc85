/*
 * Pairs an optional delivery view item with a required CFD result in one JSON response object.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.cortex.domain.CfdResult
import com.almworks.structure.deliver.service.DeliveryViewItem
import org.codehaus.jackson.annotate.JsonProperty

class RestCfdViewItem(@JsonProperty("delivery") val delivery: RestDeliveryViewItem?, @JsonProperty("cfd") val cfd: RestCfdResult) {

    companion object Factory {
        /**
         * When deliveryViewItem is null, the delivery part is null and only the CFD result is
         * converted. The user cache is used only for the delivery part.
         */
        fun fromModels(deliveryViewItem: DeliveryViewItem?, cfdResult: CfdResult, restUserCache: Cache<String, RestUser>): RestCfdViewItem {
            return RestCfdViewItem(
                    if (deliveryViewItem == null) null else RestDeliveryViewItem.fromModel(deliveryViewItem, restUserCache),
                    RestCfdResult.fromModel(cfdResult)
            )
        }
    }
}
