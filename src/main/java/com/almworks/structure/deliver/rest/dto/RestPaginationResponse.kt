/*
 * Wraps one page of results for JSON: the items, total, page and pageSize exactly as the caller
 * supplies them, with no checks between them.
 */
package com.almworks.structure.deliver.rest.dto

import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestPaginationResponse<T> @JsonCreator constructor(
        @JsonProperty("items") val items: List<T>,
        @JsonProperty("total") val total: Int,
        @JsonProperty("page") val page: Int,
        @JsonProperty("pageSize") val pageSize: Int
)
