/*
 * Read-only REST shape of a team row in a view. The companion builds it from a TeamViewItem, pairs
 * the issue source with its display text, and turns each delivery into a RestNamedEntity. The JSON
 * names come from the RestFields constants, shared by the constructor and the getters.
 */
package com.almworks.structure.deliver.rest.dto

import com.almworks.structure.deliver.service.TeamViewItem
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

class RestTeamViewItem
@JsonCreator constructor(@JsonProperty(RestFields.ID) @get:JsonProperty(RestFields.ID) val id: Long?,
                         @JsonProperty(RestFields.NAME) @get:JsonProperty(RestFields.NAME) val name: String?,
                         @JsonProperty(RestFields.ISSUE_SOURCE) @get:JsonProperty(RestFields.ISSUE_SOURCE) val issueSource: RestIssueSourceConfig,
                         @JsonProperty(RestFields.DELIVERIES) @get:JsonProperty(RestFields.DELIVERIES) val deliveries: List<RestNamedEntity>?) {
  companion object Factory {
    /**
     * teamId becomes id, and the deliveries keep the model's order because map preserves the list
     * order.
     */
    fun fromModel(model: TeamViewItem) =
      RestTeamViewItem(model.teamId,
        model.name,
        RestIssueSourceConfig.fromModelWithDisplayName(model.issueSource, model.issueSourceText),
        model.deliveries.map { RestNamedEntity.fromModel(it) })
  }
}
