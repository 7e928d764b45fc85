/*
 * Renders a table into trace lines. The tracer creates this builder and hands it to the caller's
 * block, which sets a header, optionally declares a row count and collapsibility, and calls body.
 * body walks the row source and lets each row call rowColumns, but only records rows while skipRow
 * is false. writeTable then sizes each column to its widest cell and logs the header, the kept
 * rows and, when rows were dropped, a single "rows skipped" marker placed after the leading slice.
 */
package com.almworks.structure.cortex.system

import kotlin.math.max

internal class InMemoryTableBuilder<T>(
    val rowSource: Iterable<T>,
    val isVerbose: Boolean,
) : TableBuilder<T>, TableRowBuilder<T> {
    private var header: Array<out String>? = null
    private val rows: MutableList<Array<out String>> = mutableListOf()
    /**
     * Declared row count, never negative. writeTable compares it with the recorded rows to count
     * skipped ones, so it stays 0 unless options is called.
     */
    private var size: Int = 0
    private var isCollapsible: Boolean = false
    /**
     * Backing flag that body flips between its phases. rowColumns checks it through skipRow.
     */
    private var _skipRow = false
    override val skipRow: Boolean
        get() {
            return _skipRow
        }

    override fun header(vararg columnNames: String) {
        header = columnNames.copyOf()
    }

    override fun options(rowCount: Int, collapsible: Boolean) {
        size = if (rowCount > 0) rowCount else 0
        isCollapsible = collapsible
    }

    /**
     * Collapses only when not verbose, collapsible and the declared size exceeds 11. With size 20
     * and slice limit L, rows 0 to L-1 and 20-L to 19 are recorded, and the rows in between are
     * visited without being kept. All three loops share one iterator, so each phase resumes where
     * the previous one stopped.
     */
    override fun body(rowBlock: TableRowBuilder<T>.(Int, T) -> Unit) {
        val iterator = rowSource.iterator()
        var i = 0
        var skipLimit: Int
        if (!isVerbose && isCollapsible && size != 0 && size > 11) {
            // show first five
            _skipRow = false
            skipLimit = TABLE_ROW_SLICE_LIMIT
            for (row in iterator) {
                rowBlock(i, row)
                i++
                if (i >= skipLimit) break
            }
            // rows in the middle are visited but not recorded
            _skipRow = true
            // The middle phase ends at index size minus L, so the final phase keeps the last L
            // rows when the source has exactly size rows.
            skipLimit = size - TABLE_ROW_SLICE_LIMIT
            for (row in iterator) {
                rowBlock(i, row)
                i++
                if (i >= skipLimit) break
            }
            _skipRow = false
            for (row in iterator) {
                rowBlock(i, row)
                i++
            }
        } else {
            // show everything
            _skipRow = false
            for (row in iterator) {
                rowBlock(i, row)
                i++
            }
        }
    }

    override fun rowColumns(values: Array<String>) {
        if (!skipRow) {
            rows.add(values)
        }
    }

    internal fun writeTable(collector: InMemoryTraceCollector, prefix: String) {
        if (header == null && rows.isEmpty()) return

        // Header and rows may have different column counts. The list grows to the longest one, and
        // each entry is the longest text seen in that column.
        val widths = mutableListOf<Int>()
        header?.forEachIndexed { i, s ->
            while (i >= widths.size) widths.add(0)
            widths[i] = max(widths[i], s.length)
        }
        rows.forEach {
            it.forEachIndexed { i, s ->
                while (i >= widths.size) widths.add(0)
                widths[i] = max(widths[i], s.length)
            }
        }

        val b = StringBuilder(prefix)
        fun printRow(row: Array<out String>) {
            b.append(COLUMN_SEPARATOR)
            row.forEachIndexed { i, s ->
                b.append(s)
                repeat(widths[i] - s.length) { b.append(' ') }
                b.append(COLUMN_SEPARATOR)
            }
            collector.log(b.toString())
            // Truncates back to the prefix, so one buffer is reused for every row.
            b.setLength(prefix.length)
        }

        header?.let { printRow(it) }

        // The skipped count is the declared size minus the rows actually recorded. Without options
        // it is negative or zero, and every row prints.
        val extraRows = size - rows.size
        if (extraRows <= 0) {
            rows.forEach(::printRow)
        } else {
            val iter = rows.iterator()
            for (i in 0 until TABLE_ROW_SLICE_LIMIT) {
                if (!iter.hasNext()) break
                printRow(iter.next())
            }
            collector.log("$prefix... +${size - rows.size} rows skipped")
            for (row in iter) printRow(row)
        }
    }
}
