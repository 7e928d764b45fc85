// Stand-in host: a status of the site with its category; statuses compare in the site's order.
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

import java.util.Locale;

public final class StandInStatus implements Status {
  /** The three status categories, with the names JQL may use for them besides the key. */
  public enum Category implements StatusCategory {
    /**
     * Only three categories exist here, while Jira also has an undefined category with the key
     * undefined.
     */
    NEW("new", "To Do"), INDETERMINATE("indeterminate", "In Progress"), DONE("done", "Done");

    private final String myKey;
    private final String myName;

    Category(String key, String name) {
      myKey = key;
      myName = name;
    }

    @Override
    public String getKey() {
      return myKey;
    }

    boolean matches(String value) {
      return myKey.equalsIgnoreCase(value) || myName.equalsIgnoreCase(value);
    }

    static Category byKey(String key) {
      for (Category c : values()) if (c.myKey.equals(key == null ? null : key.toLowerCase(Locale.ROOT))) return c;
      return null;
    }
  }

  private final String myId;
  private final String myName;
  private final Category myCategory;
  private final int myOrder;

  StandInStatus(Site.StatusDef def, int order) {
    if (def.id == null) throw new IllegalArgumentException("status without an id");
    myId = def.id;
    myName = def.name != null ? def.name : def.id;
    myCategory = Category.byKey(def.category);
    if (myCategory == null) {
      throw new IllegalArgumentException("status " + def.id + ": category must be new, indeterminate or done, not " + def.category);
    }
    myOrder = order;
  }

  @Override
  public String getId() {
    return myId;
  }

  @Override
  public Category getStatusCategory() {
    return myCategory;
  }

  boolean matches(String value) {
    return myId.equals(value) || myName.equalsIgnoreCase(value);
  }

  @Override
  public int compareTo(Status o) {
    if (o instanceof StandInStatus) return Integer.compare(myOrder, ((StandInStatus) o).myOrder);
    return myId.compareTo(o.getId());
  }

  @Override
  public String toString() {
    return myName;
  }
}
