/*
 * Turns a domain CfdMessage into its JSON form. The severity and code enums become the fixed
 * strings defined in RestCfdResult.kt, and the text, team id and two optional arguments are copied
 * as they are.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.domain.CfdMessage
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestCfdMessage @JsonCreator constructor(
        @get:JsonProperty("severity")
        @param:JsonProperty("severity")
        val severity: String,
        @get:JsonProperty("code")
        @param:JsonProperty("code")
        val code: String,
        @get:JsonProperty("message")
        @param:JsonProperty("message")
        val message: String,
        @get:JsonProperty("teamId")
        @param:JsonProperty("teamId")
        val teamId: Long?,
        @get:JsonProperty("arg1")
        @param:JsonProperty("arg1")
        val arg1: String?,
        @get:JsonProperty("arg2")
        @param:JsonProperty("arg2")
        val arg2: String?
) {
    companion object Factory {
        /**
         * Both enum mappings are exhaustive and never return null, so severity and code always
         * hold one of the listed names. teamId, arg1 and arg2 may still be null.
         */
        fun fromModel(model: CfdMessage) = RestCfdMessage(
                severity = messageSeverityToName(model.severity),
                code = messageCodeToName(model.code),
                message = model.message,
                teamId = model.teamId,
                arg1 = model.arg1,
                arg2 = model.arg2
        )
    }
}
