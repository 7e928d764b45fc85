/*
 * Collects trace lines in order and joins them with newlines; an empty collector yields an empty
 * string.
 */
package com.almworks.structure.cortex.system

class InMemoryTraceCollector {
    private val lines = mutableListOf<String>()

    internal val rootTracer = InMemoryTracer(this, "")

    val trace: String? get() {
        return lines.joinToString("\n")
    }

    fun log(line: String) {
        lines.add(line)
    }
}
