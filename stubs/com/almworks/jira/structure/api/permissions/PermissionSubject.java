// Stand-in for com.almworks.jira.structure.api.permissions.PermissionSubject (the structure API), written from its
// callers: whom a permission is for (anyone, a Jira user or a Jira group), with a text encoding ("anyone",
// "user:KEY", "group:NAME").
package com.almworks.jira.structure.api.permissions;

import com.atlassian.jira.user.ApplicationUser;

public abstract class PermissionSubject {
  private static final String ANYONE = "anyone";
  private static final String USER_PREFIX = "user:";
  private static final String GROUP_PREFIX = "group:";

  public abstract String toEncodedString();

  /** The subject the text encodes, or null when it encodes none. */
  public static PermissionSubject fromEncodedString(String encoded) {
    if (ANYONE.equals(encoded)) return new Anyone();
    if (encoded != null && encoded.startsWith(USER_PREFIX) && encoded.length() > USER_PREFIX.length()) {
      return new JiraUser(encoded.substring(USER_PREFIX.length()));
    }
    if (encoded != null && encoded.startsWith(GROUP_PREFIX) && encoded.length() > GROUP_PREFIX.length()) {
      return new JiraGroup(encoded.substring(GROUP_PREFIX.length()));
    }
    // Any other text gives null here, and this stub has no project role subject, which the
    // Structure API's PermissionSubject also offers.
    return null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PermissionSubject && toEncodedString().equals(((PermissionSubject) o).toEncodedString());
  }

  @Override
  public int hashCode() {
    return toEncodedString().hashCode();
  }

  @Override
  public String toString() {
    return toEncodedString();
  }

  /** Every user, anonymous included. */
  public static final class Anyone extends PermissionSubject {
    @Override
    public String toEncodedString() {
      return ANYONE;
    }
  }

  /** One Jira user, by user key. */
  public static final class JiraUser extends PermissionSubject {
    private final String myUserKey;

    public JiraUser(ApplicationUser user) {
      this(user.getKey());
    }

    private JiraUser(String userKey) {
      myUserKey = userKey;
    }

    public String getUserKey() {
      return myUserKey;
    }

    @Override
    public String toEncodedString() {
      return USER_PREFIX + myUserKey;
    }
  }

  /** The members of one Jira group, by group name. */
  public static final class JiraGroup extends PermissionSubject {
    private final String myGroupName;

    private JiraGroup(String groupName) {
      myGroupName = groupName;
    }

    public String getGroupName() {
      return myGroupName;
    }

    @Override
    public String toEncodedString() {
      return GROUP_PREFIX + myGroupName;
    }
  }
}
