/*
 * JSON DTO holding a single editDelivery flag, created by Jackson or callers.
 */
package com.almworks.structure.deliver.rest.dto

import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestDeliveryPermissions @JsonCreator constructor(@JsonProperty("editDelivery") val editDelivery: Boolean) {

}
