// Stand-in for com.almworks.jira.structure.api.row.RowManager (the structure API), written from its callers:
// looks rows up by id.
package com.almworks.jira.structure.api.row;

public interface RowManager {
  /**
   * This stub declares no exception, while the Structure API's getRow throws MissingRowException
   * for an unknown row id.
   */
  StructureRow getRow(long rowId);
}
