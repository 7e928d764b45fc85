// Stand-in for com.almworks.jira.structure.api.permissions.PermissionLevel (the structure API), written from its
// callers: levels of access to a structure, each including the ones before it (ADMIN: the owner and Jira admins).
package com.almworks.jira.structure.api.permissions;

public enum PermissionLevel {
  NONE,
  VIEW,
  EDIT,
  ADMIN;

  /** Whether this level grants at least {@code level}. */
  public boolean includes(PermissionLevel level) {
    return compareTo(level) >= 0;
  }
}
