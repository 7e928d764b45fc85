// Stand-in for com.almworks.jira.structure.api.util.IndexedForest (the structure API), written from its callers:
// a forest prepared for walking by row index.
package com.almworks.jira.structure.api.util;

import com.almworks.jira.structure.api.forest.raw.Forest;

public final class IndexedForest {
  private final Forest myForest;

  public IndexedForest(Forest forest) {
    myForest = forest;
  }
}
