// Stand-in for com.almworks.jira.structure.api.row.StructureRow (the structure API), written from its callers:
// a row of a forest and the item it shows.
package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

public interface StructureRow {
  long getRowId();

  ItemIdentity getItemId();

  /** The row's item if it is of that class, else null. */
  <I> I getItem(Class<I> itemClass);
}
