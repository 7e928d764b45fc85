// Stand-in for com.almworks.jira.structure.api.permissions.PermissionSubject (the structure API), written from its
// callers: whom a permission is for (anyone, or a Jira user), with a text encoding ("anyone", "user:KEY").
package com.almworks.jira.structure.api.permissions;

import com.atlassian.jira.user.ApplicationUser;

public abstract class PermissionSubject {
  private static final String ANYONE = "anyone";
  private static final String USER_PREFIX = "user:";

  public abstract String toEncodedString();

  /** The subject the text encodes, or null when it encodes none. */
  public static PermissionSubject fromEncodedString(String encoded) {
    if (ANYONE.equals(encoded)) return new Anyone();
    if (encoded != null && encoded.startsWith(USER_PREFIX) && encoded.length() > USER_PREFIX.length()) {
      return new JiraUser(encoded.substring(USER_PREFIX.length()));
    }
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

    @Override
    public String toEncodedString() {
      return USER_PREFIX + myUserKey;
    }
  }
}
