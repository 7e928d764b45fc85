// Stand-in for com.almworks.jira.structure.api.item.ItemIdentity (the structure API), written from its callers:
// names an item (an issue, ...) by its type and id.
package com.almworks.jira.structure.api.item;

import java.util.Objects;

public final class ItemIdentity {
  private final String myItemType;
  private final long myId;

  ItemIdentity(String itemType, long id) {
    myItemType = itemType;
    myId = id;
  }

  public String getItemType() {
    return myItemType;
  }

  public long getLongId() {
    return myId;
  }

  /** Short text naming the item, as "type/id". */
  public String toSimplifiedString() {
    return myItemType + "/" + myId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ItemIdentity)) return false;
    ItemIdentity that = (ItemIdentity) o;
    return myId == that.myId && myItemType.equals(that.myItemType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myItemType, myId);
  }

  @Override
  public String toString() {
    return toSimplifiedString();
  }
}
