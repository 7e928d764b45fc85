// Stand-in for com.almworks.structure.commons.agile.AgileForestVisitor (the maker's shared library: told of
// the epics and stories of a forest walk), written from the project's calls.
package com.almworks.structure.commons.agile;

public abstract class AgileForestVisitor {
  public void onStory(int row, AgileVisitorContext context) {
  }

  public void onEpic(long epic, AgileVisitorContext context) {
  }
}
