/*
 * Copies per-team CFD plan values between the domain CfdTeamParams and a Jackson DTO. Each of the
 * four nullable values passes through unchanged in both directions, with no defaults added.
 */
package com.almworks.structure.deliver.ao

import com.almworks.structure.cortex.domain.CfdTeamParams
import com.almworks.structure.cortex.util.DtoCodec
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonIgnoreProperties
import org.codehaus.jackson.annotate.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class DbCfdTeamParams @JsonCreator constructor(
    @JsonProperty("weeklyThroughputPlan") val weeklyThroughputPlan: Double?,
    @JsonProperty("epicsPlan") val epicsPlan: Int?,
    @JsonProperty("averagePerEpicPlan") val averagePerEpicPlan: Int?,
    @JsonProperty("ignore") val ignore: Boolean?
) {
    companion object Factory: DtoCodec<CfdTeamParams, DbCfdTeamParams> {
        /**
         * The arguments are positional, so they must follow the constructor's parameter order. If
         * fields on either side were reordered, same-typed values such as epicsPlan and
         * averagePerEpicPlan would be swapped silently.
         */
        override fun fromModel(model: CfdTeamParams): DbCfdTeamParams {
            return DbCfdTeamParams(model.weeklyThroughputPlan, model.epicsPlan, model.averagePerEpicPlan, model.ignore)
        }

        override fun toModel(dto: DbCfdTeamParams): CfdTeamParams {
            return CfdTeamParams(dto.weeklyThroughputPlan, dto.epicsPlan, dto.averagePerEpicPlan, dto.ignore)
        }
    }
}
