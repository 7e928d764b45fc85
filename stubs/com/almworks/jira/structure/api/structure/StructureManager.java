// Stand-in for com.almworks.jira.structure.api.structure.StructureManager (the structure API), written from its
// callers: structures and the current user's access to them.
package com.almworks.jira.structure.api.structure;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface StructureManager {
  /** The structure, if the current user has at least {@code level} on it; else StructureException. */
  Structure getStructure(Long structureId, PermissionLevel level) throws StructureException;

  /** The structures on which the current user has at least {@code level}. */
  List<Structure> getAllStructures(PermissionLevel level);

  PermissionLevel getStructurePermission(Long structureId, ApplicationUser user);
}
