// Stand-in for com.almworks.jira.structure.api.forest.ForestSource (the structure API), written from its callers:
// where a forest comes from.
package com.almworks.jira.structure.api.forest;

public interface ForestSource {
  VersionedForest getLatest();
}
