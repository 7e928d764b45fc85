// Stand-in for com.almworks.jira.structure.api.attribute.RowValues (the structure API), written from its callers:
// attribute values read for rows.
package com.almworks.jira.structure.api.attribute;

public interface RowValues {
  /** The attribute's value for the row, or null when it has none. */
  <T> T get(long row, AttributeSpec<T> attribute);
}
