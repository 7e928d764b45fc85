// Stand-in for com.almworks.jira.structure.api.item.CoreIdentities (the structure API), written from its callers:
// the identities of Jira's own items.
package com.almworks.jira.structure.api.item;

public final class CoreIdentities {
  /** The identity of the issue with this id. */
  public static ItemIdentity issue(long issueId) {
    return new ItemIdentity("issue", issueId);
  }
}
