// Stand-in host for the structure API: the site's structures and the users' access to them. The owner and Jira
// admins get ADMIN; anyone else starts from NONE and the rules apply in order, each SetLevel whose subject takes in
// the user setting the level, each ApplyStructure applying another structure's rules (a structure already on the
// way is skipped, so rules that apply each other end).
package com.almworks.jira.structure.api.standin;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.standin.Site;
import com.atlassian.jira.standin.StandInJira;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

final class StandInStructureManager implements StructureManager {
  private final StandInJira myJira;
  private final StructurePluginHelper myHelper;
  private final Map<Long, SiteStructure> myStructures = new ConcurrentSkipListMap<>();

  StandInStructureManager(StandInJira jira, StructurePluginHelper helper) {
    myJira = jira;
    myHelper = helper;
  }

  void add(SiteStructure structure) {
    myStructures.put(structure.getId(), structure);
  }

  void remove(long structureId) {
    myStructures.remove(structureId);
  }

  @Override
  public SiteStructure getStructure(Long structureId, PermissionLevel level) throws StructureException {
    SiteStructure structure = structureId == null ? null : myStructures.get(structureId);
    if (structure == null || !getStructurePermission(structureId, myHelper.getUser()).includes(level)) {
      throw new StructureException(StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE,
        "structure #" + structureId + " does not exist or is not accessible");
    }
    return structure;
  }

  @Override
  public List<Structure> getAllStructures(PermissionLevel level) {
    ApplicationUser user = myHelper.getUser();
    List<Structure> result = new ArrayList<>();
    for (SiteStructure structure : myStructures.values()) {
      if (getStructurePermission(structure.getId(), user).includes(level)) result.add(structure);
    }
    return result;
  }

  @Override
  public PermissionLevel getStructurePermission(Long structureId, ApplicationUser user) {
    // a Jira admin administers every structure id, also one that is gone (its forest then fails to load)
    if (user != null && myHelper.isAdmin(user)) return PermissionLevel.ADMIN;
    SiteStructure structure = structureId == null ? null : myStructures.get(structureId);
    if (structure == null) return PermissionLevel.NONE;
    if (user != null && user.getKey().equals(structure.getOwner())) return PermissionLevel.ADMIN;
    Set<Long> applied = new HashSet<>();
    applied.add(structure.getId());
    return apply(structure, PermissionLevel.NONE, user, applied);
  }

  private PermissionLevel apply(SiteStructure structure, PermissionLevel pass, ApplicationUser user, Set<Long> applied) {
    PermissionLevel result = pass;
    for (PermissionRule rule : structure.getPermissions()) {
      if (rule instanceof PermissionRule.SetLevel) {
        PermissionRule.SetLevel setLevel = (PermissionRule.SetLevel) rule;
        if (takesIn(setLevel.getSubject(), user)) result = setLevel.getLevel();
      } else if (rule instanceof PermissionRule.ApplyStructure) {
        Long delegateId = ((PermissionRule.ApplyStructure) rule).getStructureId();
        SiteStructure delegate = delegateId == null ? null : myStructures.get(delegateId);
        if (delegate != null && applied.add(delegateId)) result = apply(delegate, result, user, applied);
      }
    }
    return result;
  }

  private boolean takesIn(PermissionSubject subject, ApplicationUser user) {
    if (subject instanceof PermissionSubject.Anyone) return true;
    if (user == null) return false;
    if (subject instanceof PermissionSubject.JiraUser) {
      return user.getKey().equals(((PermissionSubject.JiraUser) subject).getUserKey());
    }
    if (subject instanceof PermissionSubject.JiraGroup) {
      Site.User siteUser = myJira.siteUser(user);
      return siteUser != null && siteUser.groups.contains(((PermissionSubject.JiraGroup) subject).getGroupName());
    }
    return false;
  }

  /** A structure of the site: id, name, owner (a user key), permission rules and forest. */
  static final class SiteStructure implements Structure {
    private final long myId;
    private final String myName;
    private final String myOwner;
    private final List<PermissionRule> myPermissions;
    private final Forest myForest;

    SiteStructure(long id, String name, String owner, List<PermissionRule> permissions, Forest forest) {
      myId = id;
      myName = name;
      myOwner = owner;
      myPermissions = permissions;
      myForest = forest;
    }

    @Override
    public long getId() {
      return myId;
    }

    @Override
    public String getName() {
      return myName;
    }

    String getOwner() {
      return myOwner;
    }

    @Override
    public List<PermissionRule> getPermissions() {
      return myPermissions;
    }

    Forest getForest() {
      return myForest;
    }
  }
}
