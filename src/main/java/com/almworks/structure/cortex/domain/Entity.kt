package com.almworks.structure.cortex.domain

/**
 * Every entity must have an ID.
 * The ID is nullable: an entity that has not been stored yet has no ID.
 */
interface Entity {
    /**
     * Entity's ID. Must be numeric, like the database PK.
     */
    var id: Long?

    val isTransient: Boolean
        get() = id == null
}
