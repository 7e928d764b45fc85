/*
 * Turns the stored CFD simulation run records into a tree for the performance log, with one branch
 * per record from the repository. Each branch holds a single leaf with timing and size figures.
 * The companion helpers render nullable durations and instants, and show "-" or "(unknown)" when a
 * value is absent.
 */
package com.almworks.structure.deliver.perfstats

import com.almworks.jira.structure.api.perfstats.NodeInfo
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider
import com.almworks.structure.deliver.ao.CfdSimulationRepository
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class CfdSimulationPerformanceProvider(private val simulationRepository: CfdSimulationRepository) : PerformanceLogProvider {
    override fun getLogs(): NodeInfo? {
        // Each record's branch label carries the delivery id, status and start and finish times,
        // and its leaf carries sim and load durations and counts; a null count prints as "-".
        val latestExecutions = simulationRepository.list().map { stat ->
            NodeInfo.branch("Delivery (#${stat.deliveryId}), ${stat.status}, started: ${formatTimestamp(stat.started)} finished: ${formatTimestamp(stat.finished)}",
                    NodeInfo.leaf("Sim: ${formatDeltaTime(stat.duration)} Load: ${formatDeltaTime(stat.loadDuration)} { Source: ${stat.source}, Teams: ${stat.teamsCount ?: "-"}, Teams Issues: ${stat.teamsIssueCount ?: "-"}, Issues: ${stat.deliveryIssueCount ?: "-"}"))
        }

        return NodeInfo.branch("Deliver CFD Simulation", latestExecutions)
    }

    companion object {
        private val DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")
        /**
         * Captured once when the class loads, so timestamps render in the server's local zone at
         * that time.
         */
        private val ZONE_ID = ZoneId.systemDefault()
        /**
         * Pads to a width of four without truncating: 42 gives "  42ms" and 12345 gives "12345ms".
         */
        private const val DELTA_FORMAT = "%4dms"

        fun formatDeltaTime(deltaMillis: Long?): String {
            // A null duration skips formatting entirely and yields "-".
            return deltaMillis?.let {
                String.format(DELTA_FORMAT, deltaMillis)
            } ?: "-"
        }

        fun formatTimestamp(timeStamp: Instant?): String {
            // Converts the instant to local date-time before formatting, e.g. "2020-01-02
            // 03:04:05,006"; a null instant yields "(unknown)".
            return timeStamp?.let { DATE_FORMATTER.format(LocalDateTime.ofInstant(it, ZONE_ID)) } ?: "(unknown)"
        }
    }
}
