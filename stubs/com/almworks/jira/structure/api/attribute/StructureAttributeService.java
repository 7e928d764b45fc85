// Stand-in for com.almworks.jira.structure.api.attribute.StructureAttributeService (the structure API), written from
// its callers: reads attribute values for rows of a forest.
package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.raw.Forest;

import java.util.Collection;

public interface StructureAttributeService {
  RowValues getAttributeValues(Forest forest, LongList rows, Collection<? extends AttributeSpec<?>> attributes);
}
