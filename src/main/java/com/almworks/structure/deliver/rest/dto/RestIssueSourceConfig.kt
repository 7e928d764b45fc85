/*
 * Describes where a delivery's issues come from as a polymorphic JSON object, tagged by a
 * "provider" property whose value is "structure" or "jql". fromModel turns domain configs into
 * these DTOs for output, and toProps turns incoming DTOs into service props. displayName is set
 * only by fromModelWithDisplayName.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.domain.IssueSourceConfig
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.StructureIssueSourceConfig
import com.almworks.structure.deliver.service.IssueSourceConfigProps
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty
import org.codehaus.jackson.annotate.JsonSubTypes
import org.codehaus.jackson.annotate.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "provider")
@JsonSubTypes(
        JsonSubTypes.Type(value = RestIssueSourceConfig.Structure::class, name = "structure"),
        JsonSubTypes.Type(value = RestIssueSourceConfig.Jql::class, name = "jql")
)
sealed class RestIssueSourceConfig {

    /**
     * Mutable and assigned after construction, because neither subclass constructor takes it.
     */
    @get:JsonProperty("displayName")
    var displayName: String? = null

    // Structure
    class Structure @JsonCreator constructor(
            @JsonProperty("structureId") val structureId: Long
    ) : RestIssueSourceConfig()

    // JQL
    class Jql @JsonCreator constructor(
            @JsonProperty("jql") val jql: String
    ) : RestIssueSourceConfig()

    companion object Factory {
        fun fromModel(model: IssueSourceConfig): RestIssueSourceConfig {
            // Any IssueSourceConfig other than the structure and JQL kinds raises
            // IllegalArgumentException naming its runtime class.
            return when(model) {
                is StructureIssueSourceConfig -> Structure(model.structureId)
                is JqlIssueSourceConfig -> Jql(model.jql)
                else -> throw IllegalArgumentException("Unknown issue source config \"${model.javaClass.name}\"")
            }
        }

        /**
         * Builds the DTO first and then stores displayName on it, which may be null.
         */
        fun fromModelWithDisplayName(model: IssueSourceConfig, displayName: String?) = fromModel(model).also {
            it.displayName = displayName
        }
        
        /**
         * Needs no else branch because the sealed class has only these two subclasses; displayName
         * is not carried into the props.
         */
        fun toProps(dto: RestIssueSourceConfig): IssueSourceConfigProps = when(dto) {
            is Structure -> IssueSourceConfigProps.Structure(dto.structureId)
            is Jql -> IssueSourceConfigProps.Jql(dto.jql)
        }
    }
}
