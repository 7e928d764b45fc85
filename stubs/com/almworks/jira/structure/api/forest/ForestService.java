// Stand-in for com.almworks.jira.structure.api.forest.ForestService (the structure API), written from its callers:
// gives the forest source for a forest spec.
package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.error.StructureException;

public interface ForestService {
  ForestSource getForestSource(ForestSpec spec) throws StructureException;
}
