/*
 * Converts delivery CFD parameters between the domain CfdDeliveryParams and a Jackson form in
 * which instants are stored as epoch milliseconds and every field may be null. fromModel builds
 * the DTO and converts each team's params through DbCfdTeamParams. toModel reverses this and fills
 * defaults for fields that a stored document may lack.
 */
package com.almworks.structure.deliver.ao

import com.almworks.structure.cortex.domain.CfdDeliveryParams
import com.almworks.structure.cortex.util.DtoCodec
import java.time.Instant
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonIgnoreProperties
import org.codehaus.jackson.annotate.JsonProperty

/**
 * JSON keys that match no constructor parameter are skipped, so reading does not fail on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DbCfdDeliveryParams @JsonCreator constructor(
    @JsonProperty("targetDate") val targetDate: Long?,
    @JsonProperty("trainingDays") val trainingDays: Int?,
    @JsonProperty("teamParams") val teamParams: Map<Long, DbCfdTeamParams>?,
    @JsonProperty("gracePeriodPercent") val gracePeriodPercent: Int?,
    @JsonProperty("chartStartDate") val chartStartDate: Long?
) {

    companion object Factory: DtoCodec<CfdDeliveryParams, DbCfdDeliveryParams> {
        override fun fromModel(model: CfdDeliveryParams): DbCfdDeliveryParams {
            return DbCfdDeliveryParams(
                targetDate = model.targetDate.toEpochMilli(),
                trainingDays = model.trainingDays,
                teamParams = model.teamParams.mapValues {
                    DbCfdTeamParams.fromModel(it.value)
                },
                gracePeriodPercent = model.gracePeriodPercent,
                chartStartDate = model.chartStartDate?.toEpochMilli()
            )
        }

        /**
         * targetDate and trainingDays are required, and if either is null the !! throws
         * NullPointerException. A missing teamParams becomes an empty map, a missing
         * gracePeriodPercent becomes 0, and a missing chartStartDate stays null. For example,
         * chartStartDate 1500 becomes an Instant 1.5 seconds after the epoch.
         */
        override fun toModel(dto: DbCfdDeliveryParams): CfdDeliveryParams {
            return CfdDeliveryParams(
                targetDate = Instant.ofEpochMilli(dto.targetDate!!),
                trainingDays = dto.trainingDays!!,
                teamParams = dto.teamParams?.mapValues {
                    DbCfdTeamParams.toModel(it.value)
                } ?: emptyMap(),
                gracePeriodPercent = dto.gracePeriodPercent ?: 0,
                chartStartDate = dto.chartStartDate?.let { Instant.ofEpochMilli(it) }
            )
        }
    }
}
