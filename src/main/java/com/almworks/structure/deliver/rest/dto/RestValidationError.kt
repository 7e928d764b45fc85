/*
 * One error entry, written to JSON as a path and a message.
 */
package com.almworks.structure.deliver.rest.dto

import org.codehaus.jackson.annotate.JsonProperty

data class RestValidationError(
  @get:JsonProperty("path") val path: String,
  @get:JsonProperty("message") val message: String
)
