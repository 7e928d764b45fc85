/*
 * Base contract for Active Objects entities keyed by a Long id.
 */
package com.almworks.structure.deliver.ao

import net.java.ao.RawEntity

interface AOEntity : RawEntity<Long> {
    val id: Long
}
