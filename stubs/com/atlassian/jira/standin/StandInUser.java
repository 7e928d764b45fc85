// Stand-in host: a site user as a Jira user (the user name is the key).
package com.atlassian.jira.standin;

import com.atlassian.jira.user.ApplicationUser;

public final class StandInUser implements ApplicationUser {
  private final Site.User myDef;

  StandInUser(Site.User def) {
    if (def.key == null || def.key.isEmpty()) throw new IllegalArgumentException("site user without a key");
    myDef = def;
  }

  /** The site's entry for the user (admin, structure access, create-structures and groups). */
  public Site.User getSiteUser() {
    return myDef;
  }

  @Override
  public String getKey() {
    return myDef.key;
  }

  /**
   * The name is the key here, while in Jira a user's key and user name can differ.
   */
  @Override
  public String getName() {
    return myDef.key;
  }

  @Override
  public String getDisplayName() {
    return myDef.displayName != null ? myDef.displayName : myDef.key;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StandInUser && getKey().equals(((StandInUser) o).getKey());
  }

  @Override
  public int hashCode() {
    return getKey().hashCode();
  }

  @Override
  public String toString() {
    return getKey();
  }
}
