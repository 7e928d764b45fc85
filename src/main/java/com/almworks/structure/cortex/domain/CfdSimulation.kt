/*
 * Records one simulation run for a delivery: status, starting user, timestamps, millisecond
 * timings and loaded team and issue counts. Properties change only through the set methods,
 * typically setStarted, then the two stats setters, then setFinished.
 */
package com.almworks.structure.cortex.domain

import java.time.Duration
import java.time.Instant

@Suppress("RedundantNullableReturnType")
class CfdSimulation(
    override var id: Long?,
    val deliveryId: Long,

    status: SimulationStatus = SimulationStatus.NEW,
    userKey: String? = null,

    started: Instant? = null,
    finished: Instant? = null,

    loadDuration: Long? = null,
    duration: Long? = null,

    source: String? = null,

    teamsCount: Int? = null,
    teamsIssueCount: Int? = null,
    deliveryIssueCount: Int? = null
) : Entity {
    var status: SimulationStatus = status
        private set

    var userKey: String? = userKey
        private set

    var started: Instant? = started
        private set

    var finished: Instant? = finished
        private set

    var loadDuration: Long? = loadDuration
        private set

    var duration: Long? = duration
        private set

    var source: String? = source
        private set

    var teamsCount: Int? = teamsCount
        private set

    var teamsIssueCount: Int? = teamsIssueCount
        private set

    var deliveryIssueCount: Int? = deliveryIssueCount
        private set

    /**
     * Marks the run RUNNING and clears every result from a previous run, so a restarted simulation
     * shows no stale stats; source comes from the delivery's issue source via getSourceText.
     */
    fun setStarted(delivery: Delivery, user: String?) {
        this.status = SimulationStatus.RUNNING
        this.userKey = user
        this.started = Instant.now()
        this.finished = null
        this.loadDuration = null
        this.duration = null
        this.teamsCount = null
        this.teamsIssueCount = null
        this.deliveryIssueCount = null
        this.source = getSourceText(delivery.issueSource)
    }

    /**
     * Changes only status and end time, so the stats recorded earlier are kept.
     */
    fun setFinished() {
        this.status = SimulationStatus.DONE
        this.finished = Instant.now()
    }

    /**
     * Stores the gap in milliseconds, e.g. instants 2 s apart give 2000; it is negative if
     * finished precedes started.
     */
    fun setLoadStats(started: Instant, finished: Instant, teamsCount: Int, teamsIssueCount: Int, deliveryIssueCount: Int) {
        this.loadDuration = Duration.between(started, finished).toMillis()
        this.teamsCount = teamsCount
        this.teamsIssueCount = teamsIssueCount
        this.deliveryIssueCount = deliveryIssueCount
    }

    fun setSimulationStats(started: Instant, finished: Instant) {
        this.duration = Duration.between(started, finished).toMillis()
    }
}
