// Stand-in for com.almworks.jira.structure.api.structure.Structure (the structure API), written from its callers:
// a structure: id, name and permission rules.
package com.almworks.jira.structure.api.structure;

import com.almworks.jira.structure.api.permissions.PermissionRule;

import java.util.List;

public interface Structure {
  long getId();

  String getName();

  /** The permission rules, applied in order. */
  List<PermissionRule> getPermissions();
}
