/*
 * Issue source taken from the structure with the given ID.
 */
package com.almworks.structure.cortex.domain

class StructureIssueSourceConfig(val structureId: Long) : IssueSourceConfig()
