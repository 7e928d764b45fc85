/*
 * Holds one page of items together with the total item count.
 */
package com.almworks.structure.cortex.util

class Page<T>(val items: List<T>, val totalItemCount: Int)
