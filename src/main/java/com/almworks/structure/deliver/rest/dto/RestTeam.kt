/*
 * Jackson REST shape of a team. JSON is bound through the annotated constructor and written
 * through the annotated getters. The companion converts between this DTO, the Team model and
 * TeamProps.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.cortex.domain.Team
import com.almworks.structure.deliver.service.TeamProps
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestTeam
@JsonCreator
constructor(@JsonProperty("id") @get:JsonProperty("id") val id: Long?,
            @JsonProperty("name") @get:JsonProperty("name") val name: String?,
            @JsonProperty("issueSource") @get:JsonProperty("issueSource") val issueSource: RestIssueSourceConfig?) {

  companion object Factory {
    fun fromModel(model: Team) = RestTeam(model.id, model.name, RestIssueSourceConfig.fromModel(model.issueSource))
    /**
     * The id is dropped here, and a missing issue source stays null instead of being converted.
     */
    fun toProps(dto: RestTeam) = TeamProps(dto.name, dto.issueSource?.let { RestIssueSourceConfig.toProps(it) })
  }
}
