/*
 * An issue source is either a structure or a JQL query; the display-text helper picks a label by
 * subtype and returns null for any other subtype or a structure that cannot be read.
 */
package com.almworks.structure.cortex.domain

import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.atlassian.jira.util.I18nHelper

abstract class IssueSourceConfig

fun IssueSourceConfig.getDisplayText(structureManager: StructureManager, i18nHelper: I18nHelper): String? {
  return when (this) {
    is StructureIssueSourceConfig -> getStructureDisplayName(structureManager)
    is JqlIssueSourceConfig -> i18nHelper.getText("sd.display.issue-source.jql")
    else -> null
  }
}

fun StructureIssueSourceConfig.getStructureDisplayName(structureManager: StructureManager): String? {
  // Any exception from the lookup at VIEW permission gives null instead of being thrown to the
  // caller.
  return try {
    structureManager.getStructure(this.structureId, PermissionLevel.VIEW).name
  } catch (ex: Exception) {
    null
  }
}
