/*
 * Declares the Active Objects entity for the DELIVERY table, mapping each property to an explicit
 * column name through annotations on its getter and setter. The getter annotations also carry the
 * schema rules: a primary-key, auto-increment id, length limits, an index and not-null
 * constraints.
 */
package com.almworks.structure.deliver.ao

import net.java.ao.Accessor
import net.java.ao.Mutator
import net.java.ao.schema.AutoIncrement
import net.java.ao.schema.Indexed
import net.java.ao.schema.NotNull
import net.java.ao.schema.PrimaryKey
import net.java.ao.schema.StringLength
import net.java.ao.schema.Table

private const val DELIVERY_TABLE_NAME = "DELIVERY"

private const val NAME = "C_NAME"

private const val ISSUE_SOURCE = "C_ISSUE_SOURCE"

/**
 * Internal rather than private, so other code in this module can refer to the status column by
 * name.
 */
internal const val STATUS_ID = "C_STATUS_ID"

private const val CFD_PARAMS = "C_CFD_PARAMS"

private const val DATE_DELIVERED = "C_DATE_DELIVERED"

private const val LEAD_KEY = "C_LEAD_KEY"

private const val OWNER = "C_OWNER"

@Table(DELIVERY_TABLE_NAME)
interface DeliveryAO: AOEntity {
    @get:PrimaryKey(ID) @get:AutoIncrement @get:NotNull
    override val id: Long

    @get:Accessor(NAME) @get:StringLength(190) @get:NotNull
    @set:Mutator(NAME)
    var name: String

    @get:Accessor(ISSUE_SOURCE) @get:StringLength(StringLength.UNLIMITED) @get:NotNull
    @set:Mutator(ISSUE_SOURCE)
    var issueSource: String

    @get:Accessor(STATUS_ID) @get:Indexed @get:NotNull
    @set:Mutator(STATUS_ID)
    var statusId: Long

    @get:Accessor(CFD_PARAMS) @get:StringLength(StringLength.UNLIMITED) @get:NotNull
    @set:Mutator(CFD_PARAMS)
    var cfdParams: String

    @get:Accessor(DATE_DELIVERED)
    @set:Mutator(DATE_DELIVERED)
    var dateDelivered: Long?

    @get:Accessor(LEAD_KEY) @get:StringLength(190)
    @set:Mutator(LEAD_KEY)
    var leadKey: String?

    @get:Accessor(OWNER) @get:StringLength(190)
    @set:Mutator(OWNER)
    var owner: String?
}
