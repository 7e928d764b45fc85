// Stand-in for com.atlassian.jira.permission.GlobalPermissionKey (Jira's global permission keys), written
// from the project's calls.
package com.atlassian.jira.permission;

/**
 * Only ADMINISTER exists here; Jira defines further global permission keys, such as SYSTEM_ADMIN.
 */
public enum GlobalPermissionKey {
  ADMINISTER
}
