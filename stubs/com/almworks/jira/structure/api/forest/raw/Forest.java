// Stand-in for com.almworks.jira.structure.api.forest.raw.Forest (the structure API), written from its callers:
// the rows of a forest, in order.
package com.almworks.jira.structure.api.forest.raw;

import com.almworks.integers.LongList;

public interface Forest {
  LongList getRows();
}
