// Stand-in for com.almworks.jira.structure.api.item.CoreIdentities (the structure API), written from its callers:
// the identities of Jira's own items.
package com.almworks.jira.structure.api.item;

public final class CoreIdentities {
  private static final String ISSUE = "issue";

  /** The identity of the issue with this id. */
  public static ItemIdentity issue(long issueId) {
    return new ItemIdentity(ISSUE, issueId);
  }

  /** Whether the identity names an issue. */
  public static boolean isIssue(ItemIdentity itemId) {
    return itemId != null && ISSUE.equals(itemId.getItemType());
  }
}
