// Stand-in for com.almworks.jira.structure.api.error.StructureErrors (the structure API), written from its callers:
// the structure errors, each of a category.
package com.almworks.jira.structure.api.error;

public enum StructureErrors {
  /** The structure does not exist or the user may not see it. */
  STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE(StructureErrorCategory.NOT_FOUND);

  private final StructureErrorCategory myCategory;

  StructureErrors(StructureErrorCategory category) {
    myCategory = category;
  }

  public StructureErrorCategory getCategory() {
    return myCategory;
  }

  public boolean isOneOf(StructureErrorCategory... categories) {
    for (StructureErrorCategory category : categories) {
      if (category == myCategory) return true;
    }
    return false;
  }
}
