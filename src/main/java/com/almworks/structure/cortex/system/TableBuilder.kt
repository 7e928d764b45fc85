/*
 * Declares a table's headers, options and a body block called per row with its index.
 */
package com.almworks.structure.cortex.system

interface TableBuilder<T> {
    fun header(vararg columnNames: String)
    fun options(rowCount: Int = 0, collapsible: Boolean = false)
    fun body(rowBlock: TableRowBuilder<T>.(idx: Int, row: T) -> Unit)
}
