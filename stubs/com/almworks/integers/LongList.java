// Stand-in for com.almworks.integers.LongList (the maker's long collections), written from its callers.
package com.almworks.integers;

public interface LongList {
  int size();

  long get(int index);

  LongIterator iterator();
}
