// Stand-in for com.almworks.structure.commons.agile.RapidView (the maker's shared library: an agile board),
// written from the project's calls.
package com.almworks.structure.commons.agile;

public final class RapidView {
  private final long myId;
  private final String myName;

  public RapidView(long id, String name) {
    myId = id;
    myName = name;
  }

  public long getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }
}
