/*
 * Maps the two kinds of issue source, a structure id or a JQL query, between domain configs and a
 * sealed Jackson type. Jackson picks the subclass from the "provider" property, and the
 * companion's fromModel and toModel convert each subclass to its domain counterpart.
 */
package com.almworks.structure.deliver.ao

import com.almworks.structure.cortex.domain.IssueSourceConfig
import com.almworks.structure.cortex.domain.JqlIssueSourceConfig
import com.almworks.structure.cortex.domain.StructureIssueSourceConfig
import com.almworks.structure.cortex.util.DtoCodec
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty
import org.codehaus.jackson.annotate.JsonSubTypes
import org.codehaus.jackson.annotate.JsonTypeInfo

/**
 * For example, {"provider":"jql","jql":"project = X"} is read as Jql, and writing a Structure adds
 * "provider":"structure" next to structureId.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "provider",
    include = JsonTypeInfo.As.PROPERTY
)
@JsonSubTypes(
    JsonSubTypes.Type(value = DbIssueSourceConfig.Structure::class, name = "structure"),
    JsonSubTypes.Type(value = DbIssueSourceConfig.Jql::class, name = "jql")
)
sealed class DbIssueSourceConfig {
    companion object Factory : DtoCodec<IssueSourceConfig, DbIssueSourceConfig> {
        /**
         * Any other IssueSourceConfig implementation throws IllegalArgumentException naming its
         * class.
         */
        override fun fromModel(model: IssueSourceConfig): DbIssueSourceConfig {
            return when(model) {
                is StructureIssueSourceConfig -> Structure(
                    model.structureId
                )
                is JqlIssueSourceConfig -> Jql(
                    model.jql
                )
                else -> throw IllegalArgumentException("Unknown issue source config \"${model::class.java.name}\"")
            }
        }

        /**
         * No else branch is needed because the class is sealed. A new subclass stops this from
         * compiling until it is handled here, and it also needs a JsonSubTypes entry before it can
         * be read back.
         */
        override fun toModel(dto: DbIssueSourceConfig): IssueSourceConfig {
            return when(dto) {
                is Structure -> StructureIssueSourceConfig(
                    dto.structureId
                )
                is Jql -> JqlIssueSourceConfig(
                    dto.jql
                )
            }
        }
    }

    class Structure @JsonCreator constructor(@JsonProperty("structureId") val structureId: Long): DbIssueSourceConfig()
    class Jql @JsonCreator constructor(@JsonProperty("jql") val jql: String): DbIssueSourceConfig()
}
