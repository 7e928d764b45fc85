package com.almworks.structure.cortex.system

import java.time.Instant

interface Tracer {
    val isVerbose: Boolean
    fun logLine(line: String?)
    fun log(format: String, vararg args: Any) = logLine(String.format(format, *args))
    fun subtracer(format: String, vararg args: Any): Tracer
    fun subsection(format: String = "", vararg args: Any, block: Tracer.() -> Unit)
    fun <T> table(rowSource: Iterable<T>, block: TableBuilder<T>.() -> Unit)
    fun timestamp(time: Instant?) = timestamp(time?.toEpochMilli())
    /**
     * Formats epoch millis as date, time and zone offset in the default time zone. Null gives "".
     */
    fun timestamp(time: Long?) = time?.let { String.format("%1\$tF %1\$tT%1\$tz", it) } ?: ""
    /**
     * For example, 5400.0 seconds gives "1.5 hrs". Null gives "".
     */
    fun hours(seconds: Double?) = seconds?.let { String.format("%.1f hrs", it / 3600) } ?: ""
}
