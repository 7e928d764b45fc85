/*
 * Takes one row's cell strings; skipRow lets callers avoid computing them.
 */
package com.almworks.structure.cortex.system

interface TableRowBuilder<T> {
    fun rowColumns(values: Array<String>)
    val skipRow: Boolean
}
