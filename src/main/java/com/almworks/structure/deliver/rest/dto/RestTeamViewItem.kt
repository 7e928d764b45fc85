package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.deliver.service.TeamViewItem
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestTeamViewItem
@JsonCreator constructor(@JsonProperty("id") @get:JsonProperty("id") val id: Long?,
                         @JsonProperty("name") @get:JsonProperty("name") val name: String?,
                         @JsonProperty("issueSource") @get:JsonProperty("issueSource") val issueSource: RestIssueSourceConfig,
                         @JsonProperty("deliveries") @get:JsonProperty("deliveries") val deliveries: List<RestNamedEntity>?) {
  companion object Factory {
    /**
     * The model's issueSourceText becomes the display name. The deliveries list is always present
     * when built here, though it may be null in a deserialized item.
     */
    fun fromModel(model: TeamViewItem) =
      RestTeamViewItem(model.teamId,
        model.name,
        RestIssueSourceConfig.fromModelWithDisplayName(model.issueSource, model.issueSourceText),
        model.deliveries.map { RestNamedEntity.fromModel(it) })
  }
}
