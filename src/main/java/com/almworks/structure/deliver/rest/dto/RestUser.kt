/*
 * REST shape of a user, read from and written to JSON as id, name, avatarUrl and type. The
 * companion acts as a Validator that checks incoming instances before they are used.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.util.Validator
import com.almworks.structure.cortex.util.validator
import com.atlassian.jira.util.I18nHelper
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

/**
 * The value type takes when a Kotlin caller leaves that argument out.
 */
const val USER_TYPE = "user"

/**
 * The JSON "id" holds the user key, not a numeric id.
 */
class RestUser @JsonCreator constructor(@JsonProperty("id") @get:JsonProperty("id") val userKey: String,
                                        @JsonProperty("name") @get:JsonProperty("name") val name: String?,
                                        @JsonProperty("avatarUrl") @get:JsonProperty("avatarUrl") val avatarUrl: String?,
                                        @JsonProperty("type") @get:JsonProperty("type") val type: String? = USER_TYPE) {
  companion object Factory : Validator<RestUser> {
    /**
     * Only userKey is checked, and a blank key is reported under the path "id".
     */
    override fun validate(dto: RestUser, i18nHelper: I18nHelper) = validator(i18nHelper) {
      "id".validIf {
        isNotBlank(dto.userKey)
      }
    }
  }
}
