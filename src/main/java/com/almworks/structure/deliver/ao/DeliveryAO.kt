package com.almworks.structure.deliver.ao

import net.java.ao.Accessor
import net.java.ao.Mutator
import net.java.ao.schema.AutoIncrement
import net.java.ao.schema.Indexed
import net.java.ao.schema.NotNull
import net.java.ao.schema.PrimaryKey
import net.java.ao.schema.StringLength
import net.java.ao.schema.Table

/**
 * These strings are the table and column names in the database. Changing one renames the schema
 * object instead of reusing stored data.
 */
private const val DELIVERY_TABLE_NAME = "DELIVERY"

private const val NAME = "C_NAME"

private const val ISSUE_SOURCE = "C_ISSUE_SOURCE"

private const val STATUS_ID = "C_STATUS_ID"

private const val CFD_PARAMS = "C_CFD_PARAMS"

private const val DATE_DELIVERED = "C_DATE_DELIVERED"

private const val LEAD_KEY = "C_LEAD_KEY"

private const val OWNER = "C_OWNER"

@Table(DELIVERY_TABLE_NAME)
interface DeliveryAO: AOEntity {
    @PrimaryKey("C_ID") @AutoIncrement @NotNull
    override fun getId(): Long

    /**
     * The name is limited to 190 characters and cannot be null.
     */
    @Accessor(NAME) @StringLength(190) @NotNull
    fun getName(): String
    @Mutator(NAME)
    fun setName(name: String)

    /**
     * Issue source and CFD params are unbounded, non-null text columns.
     */
    @Accessor(ISSUE_SOURCE) @StringLength(StringLength.UNLIMITED) @NotNull
    fun getIssueSource(): String
    @Mutator(ISSUE_SOURCE)
    fun setIssueSource(issueSource: String)

    @Accessor(STATUS_ID) @Indexed @NotNull
    fun getStatusId(): Long
    @Mutator(STATUS_ID)
    fun setStatusId(statusId: Long)

    @Accessor(CFD_PARAMS) @StringLength(StringLength.UNLIMITED) @NotNull
    fun getCfdParams(): String
    @Mutator(CFD_PARAMS)
    fun setCfdParams(cfdParams: String)

    @Accessor(DATE_DELIVERED)
    fun getDateDelivered(): Long?
    @Mutator(DATE_DELIVERED)
    fun setDateDelivered(dateDelivered: Long?)

    @Accessor(LEAD_KEY) @StringLength(190)
    fun getLeadKey(): String?
    @Mutator(LEAD_KEY)
    fun setLeadKey(leadKey: String?)

    @Accessor(OWNER) @StringLength(190)
    fun getOwner(): String?
    @Mutator(OWNER)
    fun setOwner(owner: String?)
}
