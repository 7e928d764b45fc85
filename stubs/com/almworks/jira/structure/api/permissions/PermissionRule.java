// Stand-in for com.almworks.jira.structure.api.permissions.PermissionRule (the structure API), written from its
// callers: one rule of a structure's permissions: set a subject's level, or apply another structure's rules.
package com.almworks.jira.structure.api.permissions;

public abstract class PermissionRule {
  /** Gives the subject this level. */
  public static final class SetLevel extends PermissionRule {
    private final PermissionSubject mySubject;
    private final PermissionLevel myLevel;

    public SetLevel(PermissionSubject subject, PermissionLevel level) {
      mySubject = subject;
      myLevel = level;
    }

    public PermissionSubject getSubject() {
      return mySubject;
    }

    public PermissionLevel getLevel() {
      return myLevel;
    }
  }

  /** Applies the rules of another structure. */
  public static final class ApplyStructure extends PermissionRule {
    private final Long myStructureId;

    public ApplyStructure(Long structureId) {
      myStructureId = structureId;
    }

    public Long getStructureId() {
      return myStructureId;
    }
  }
}
