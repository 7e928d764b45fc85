/*
 * Declares the primary-key column name shared by entity mappings and repository deletes.
 */
package com.almworks.structure.deliver.ao

const val ID = "C_ID"
