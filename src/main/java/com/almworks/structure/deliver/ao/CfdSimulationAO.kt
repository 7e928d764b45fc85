/*
 * Stores delivery simulation records in the CFD_SIMULATION table through Active Objects and
 * converts them to CfdSimulation domain objects. The AO interface declares the columns.
 * CfdSimulationRepository supplies the insert field list, the update copy and the row-to-entity
 * conversion that the base repository calls. Status is stored as an integer code and timestamps as
 * epoch milliseconds, and private helpers convert them in both directions. Each delivery has at
 * most one record, which is looked up and deleted by delivery id.
 */
package com.almworks.structure.deliver.ao

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.cortex.domain.CfdSimulation
import com.almworks.structure.cortex.domain.SimulationStatus
import java.time.Instant
import net.java.ao.Accessor
import net.java.ao.DBParam
import net.java.ao.Mutator
import net.java.ao.schema.AutoIncrement
import net.java.ao.schema.NotNull
import net.java.ao.schema.PrimaryKey
import net.java.ao.schema.StringLength
import net.java.ao.schema.Table
import net.java.ao.schema.Unique
import org.jetbrains.annotations.Nullable

@Table(CFD_SIMULATION_TABLE_NAME)
interface CfdSimulationAO : AOEntity {

    @get:AutoIncrement
    @get:NotNull
    @get:PrimaryKey(ID)
    override val id: Long

    /**
     * Unique, so a delivery maps to at most one simulation row; it has no mutator, and assign
     * never changes it after insert.
     */
    @get:Accessor(DELIVERY_ID)
    @get:NotNull
    @get:Unique
    var deliveryId: Long

    @get:Accessor(STATUS)
    @get:NotNull
    @set:Mutator(STATUS)
    var status: Int

    /**
     * The schema caps this column at 190 characters.
     */
    @get:Accessor(USER_KEY)
    @get:Nullable
    @get:StringLength(190)
    @set:Mutator(USER_KEY)
    var userKey: String?

    @get:Accessor(STARTED)
    @get:Nullable
    @set:Mutator(STARTED)
    var started: Long?

    @get:Accessor(FINISHED)
    @get:Nullable
    @set:Mutator(FINISHED)
    var finished: Long?

    @get:Accessor(LOAD_DURATION)
    @get:Nullable
    @set:Mutator(LOAD_DURATION)
    var loadDuration: Long?

    @get:Accessor(DURATION)
    @get:Nullable
    @set:Mutator(DURATION)
    var duration: Long?

    @get:Accessor(SOURCE)
    @get:Nullable
    @set:Mutator(SOURCE)
    var source: String?

    @get:Accessor(TEAMS_COUNT)
    @get:Nullable
    @set:Mutator(TEAMS_COUNT)
    var teamsCount: Int?

    @get:Accessor(TEAMS_ISSUE_COUNT)
    @get:Nullable
    @set:Mutator(TEAMS_ISSUE_COUNT)
    var teamsIssueCount: Int?

    @get:Accessor(DELIVERY_ISSUE_COUNT)
    @get:Nullable
    @set:Mutator(DELIVERY_ISSUE_COUNT)
    var deliveryIssueCount: Int?

}

class CfdSimulationRepository(aoHelper: AOHelper) : AORepository<CfdSimulation, CfdSimulationAO>(aoHelper, CfdSimulationAO::class.java) {

    /**
     * Gives insert values for every column except the auto-increment id; unset optional fields are
     * passed as null.
     */
    override fun toFields(entity: CfdSimulation): Array<DBParam> {
        return arrayOf(
                DBParam(DELIVERY_ID, entity.deliveryId),
                DBParam(STATUS, entity.status.toInt()),
                DBParam(USER_KEY, entity.userKey),
                DBParam(STARTED, entity.started?.toEpochMilli()),
                DBParam(FINISHED, entity.finished?.toEpochMilli()),
                DBParam(LOAD_DURATION, entity.loadDuration),
                DBParam(DURATION, entity.duration),
                DBParam(SOURCE, entity.source),
                DBParam(TEAMS_COUNT, entity.teamsCount),
                DBParam(TEAMS_ISSUE_COUNT, entity.teamsIssueCount),
                DBParam(DELIVERY_ISSUE_COUNT, entity.deliveryIssueCount)
                )
    }

    /**
     * Copies the mutable fields for an update; deliveryId keeps its stored value.
     */
    override fun assign(ao: CfdSimulationAO, entity: CfdSimulation): CfdSimulationAO {
        ao.status = entity.status.toInt()
        ao.userKey = entity.userKey
        // Instant.toEpochMilli drops sub-millisecond precision, so an Instant read back can differ
        // slightly from the one saved.
        ao.started = entity.started?.toEpochMilli()
        ao.finished = entity.finished?.toEpochMilli()
        ao.loadDuration = entity.loadDuration
        ao.duration = entity.duration
        ao.source = entity.source
        ao.teamsCount = entity.teamsCount
        ao.teamsIssueCount = entity.teamsIssueCount
        ao.deliveryIssueCount = entity.deliveryIssueCount
        return ao
    }

    /**
     * Rebuilds the domain object; an unrecognised stored status code makes this throw, which fails
     * the whole list or find call.
     */
    override fun of(ao: CfdSimulationAO): CfdSimulation {
        return CfdSimulation(
                ao.id,
                ao.deliveryId,
                ao.status.toSimulationStatus(),
                ao.userKey,
                ao.started?.toInstant(),
                ao.finished?.toInstant(),
                ao.loadDuration,
                ao.duration,
                ao.source,
                ao.teamsCount,
                ao.teamsIssueCount,
                ao.deliveryIssueCount
        )
    }

    /**
     * Returns the single simulation for the delivery, or null when none exists.
     */
    fun findByDeliveryId(deliveryId: Long) = aoHelper.find(aoClass, AOHelper.whereEq(DELIVERY_ID, deliveryId)).map { of(it) }.firstOrNull()

    fun deleteByDeliveryId(deliveryId: Long) {
        aoHelper.delete(aoClass, AOHelper.whereEq(DELIVERY_ID, deliveryId))
    }

    /**
     * Maps each status to its stored code, for example DONE becomes 2; the when is exhaustive, so
     * a new enum value needs a new code here.
     */
    private fun SimulationStatus.toInt(): Int {
        return when (this) {
            SimulationStatus.NEW -> SIM_NEW
            SimulationStatus.RUNNING -> SIM_RUNNING
            SimulationStatus.DONE -> SIM_DONE
            SimulationStatus.DIRTY -> SIM_DIRTY
        }
    }

    /**
     * Inverse of toInt: a stored 3 reads back as DIRTY, while any code outside 0..3 throws
     * IllegalArgumentException.
     */
    private fun Int.toSimulationStatus(): SimulationStatus {
        return when (this) {
            SIM_NEW -> SimulationStatus.NEW
            SIM_RUNNING -> SimulationStatus.RUNNING
            SIM_DONE -> SimulationStatus.DONE
            SIM_DIRTY -> SimulationStatus.DIRTY
            else -> throw IllegalArgumentException("Unknown simulation status \"$this\"")
        }
    }

    private fun Long.toInstant() = Instant.ofEpochMilli(this)

}

/**
 * Table and column names as they appear in the database schema; renaming one changes which column
 * is read and written.
 */
private const val CFD_SIMULATION_TABLE_NAME = "CFD_SIMULATION"
private const val DELIVERY_ID = "C_DELIVERY_ID"
private const val STATUS = "C_STATUS"
private const val USER_KEY = "C_LAST_USER_KEY"
private const val STARTED = "C_LAST_STARTED"
private const val FINISHED = "C_LAST_FINISHED"
private const val LOAD_DURATION = "C_LOAD_DURATION"
private const val DURATION = "C_DURATION"
private const val SOURCE = "C_SOURCE"
private const val TEAMS_COUNT = "C_TEAMS_COUNT"
private const val TEAMS_ISSUE_COUNT = "C_TEAM_I_COUNT"
private const val DELIVERY_ISSUE_COUNT = "C_DELIVERY_I_COUNT"

/**
 * Persisted status codes; changing a value reinterprets rows that are already stored.
 */
private const val SIM_NEW = 0
private const val SIM_RUNNING = 1
private const val SIM_DONE = 2
private const val SIM_DIRTY = 3
