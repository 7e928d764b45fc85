// Stand-in for com.almworks.jira.structure.api.error.StructureErrorCategory (the structure API), written from its
// callers: the kinds of structure errors.
package com.almworks.jira.structure.api.error;

public enum StructureErrorCategory {
  NOT_FOUND,
  NO_PERMISSION
}
