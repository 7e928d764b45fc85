package com.almworks.structure.cortex.system

import java.time.Instant
import java.util.ArrayDeque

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

/**
 * Constructs table row, where column cells are specified as array, either via [columns] or via explicit `arrayOf`
 *
 * Column values are computed only if the row is not skipped.
 *
 * Example:
 * ```
 * traceTable(items) {
 *     colNames("#", FIELD1, FIELD2)
 *     onItem { item, ith ->
 *         require(ith >= 2) { skipRow() }
 *         count++
 *         row {
 *             rowColumns(columns(ith, *item.obsoleteChanges.toTypedArray(), listOf(FIELD1, FIELD2), item.sprintNamesAtCreation(), ...))
 *         }
 *     }
 * }
 * ```
 */
inline fun <T> TableRowBuilder<T>.row(block: TableRowBuilder<T>.() -> Unit) {
  // The row is added only when skipRow is false.
  if (!skipRow) block()
}

/**
 * Replaces nulls with empty strings
 */
fun columns(vararg cols: Any?): Array<String> = Array<String>(cols.size) { cols[it]?.toString() ?: "" }


const val TRACE_VERBOSE_PROPERTY = "structure.deliver.verboseTracing"

/**
 * Installs local tracer, so that other places in the same thread might use [trace] function to add some debug
 * information to the trace.
 */
fun <T> withLocalTracer(block: () -> T): T {
  // Collectors stack per thread, so a nested call shadows the outer collector until it returns.
  threadLocalCollector.get().push(InMemoryTraceCollector())
  try {
    return block()
  } finally {
    // The pop runs in finally, so the stack stays balanced even when block throws.
    threadLocalCollector.get().pop()
  }
}

/**
 * @return local trace or null, if no local tracer is present in this thread
 */
val localTrace: String? get() {
  // Only the innermost collector's trace is returned; outer ones are not merged in.
  val collector: InMemoryTraceCollector = getCurrentLocalCollector() ?: return null
  return collector.trace
}

/**
 * Runs [traceBlock] with local root tracer, if there is one. Usage:
 *
 * ```
 * trace { logLine("x") }
 * ```
 */
fun trace(traceBlock: Tracer.() -> Unit) {
  val tracer = getCurrentLocalCollector()?.rootTracer ?: return
  traceBlock(tracer)
}

/**
 * Runs [traceBlock] with the specified tracer, if there is a local trace. This function might be used with the
 * explicitly specified tracer from argument (if it's not null):
 *
 * ```
 * trace(tracer) { logLine("x") }
 * ```
 */
@Suppress("unused")
fun trace(tracer: Tracer?, traceBlock: Tracer.() -> Unit) {
  // An explicit tracer is still used only while a local collector is installed.
  getCurrentLocalCollector() ?: return
  tracer ?: return
  traceBlock(tracer)
}

/**
 * Returns subtracer from the current thread's local root tracer.
 * If there is no local root tracer, returns dummy tracer, which does nothing.
 * So you can safely call returned value. Usage:
 *
 * ```
 * tracer("message")
 *   .subsection {
 *     logLine("statement")
 *   }
 * ```
 *
 * The recommended way is using [subsection] or [table].
 */
fun tracer(format: String, vararg args: Any): Tracer {
  val collector = getCurrentLocalCollector()
  // With no collector, dummyTracer is returned, and its subtracer returns itself, so whole chains
  // stay no-ops.
  return collector?.rootTracer?.subtracer(format, *args) ?: dummyTracer
}


/**
 * Each thread gets its own stack, so tracing in one thread never reaches another. Initial capacity
 * 4; the deque grows as needed.
 */
val threadLocalCollector: ThreadLocal<ArrayDeque<InMemoryTraceCollector>> =
  ThreadLocal.withInitial { ArrayDeque<InMemoryTraceCollector>(4) }

/**
 * peek returns null on an empty stack, which stands for "no local tracer".
 */
fun getCurrentLocalCollector(): InMemoryTraceCollector? = threadLocalCollector.get().peek()

const val PREFIX = "    "
const val COLUMN_SEPARATOR = " | "

/**
 * Shared no-op tracer: subsection and table never run their blocks, and it is never verbose.
 */
val dummyTracer: Tracer = object : Tracer {
  override val isVerbose: Boolean = false

  override fun subtracer(format: String, vararg args: Any): Tracer = this

  override fun logLine(line: String?) {}

  override fun subsection(format: String, vararg args: Any, block: Tracer.() -> Unit) {}

  override fun <T> table(rowSource: Iterable<T>, block: TableBuilder<T>.() -> Unit) {}
}

const val TABLE_ROW_SLICE_LIMIT = 5
