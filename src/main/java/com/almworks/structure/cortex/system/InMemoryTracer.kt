/*
 * Tracer that writes into a shared collector, with each line prefixed by its nesting indent.
 */
package com.almworks.structure.cortex.system

import com.almworks.jira.structure.api.darkfeature.DarkFeatures

internal class InMemoryTracer(
    val collector: InMemoryTraceCollector,
    val prefix: String,
) : Tracer {
    /**
     * Read once when each tracer is created, so a nested tracer picks up the flag's current value.
     */
    override val isVerbose: Boolean = DarkFeatures.getBoolean(TRACE_VERBOSE_PROPERTY, false)

    override fun logLine(line: String?) {
        if (line != null) {
            collector.log(prefix + line)
        }
    }

    override fun subsection(format: String, vararg args: Any, block: Tracer.() -> Unit) {
        subtracer(format, *args).block()
    }

    /**
     * The heading is logged at the current indent. The returned tracer shares the collector, and
     * its prefix is extended by PREFIX.
     */
    override fun subtracer(format: String, vararg args: Any): Tracer {
        if (format.isNotEmpty()) log(format, *args)
        return InMemoryTracer(collector, prefix + PREFIX)
    }

    /**
     * writeTable runs in finally, so whatever the block built is still logged if it throws.
     */
    override fun <T> table(rowSource: Iterable<T>, block: TableBuilder<T>.() -> Unit) {
        val tableBuilder = InMemoryTableBuilder(rowSource, isVerbose)
        try {
            tableBuilder.block()
        } finally {
            tableBuilder.writeTable(collector, prefix)
        }
    }

}
