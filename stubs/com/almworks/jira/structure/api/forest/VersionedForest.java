// Stand-in for com.almworks.jira.structure.api.forest.VersionedForest (the structure API), written from its callers:
// a forest as one version of a forest source.
package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.forest.raw.Forest;

public final class VersionedForest {
  private final Forest myForest;

  public VersionedForest(Forest forest) {
    myForest = forest;
  }

  public Forest getForest() {
    return myForest;
  }
}
