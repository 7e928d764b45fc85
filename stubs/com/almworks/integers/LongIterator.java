// Stand-in for com.almworks.integers.LongIterator (the maker's long collections), written from its callers.
package com.almworks.integers;

public interface LongIterator {
  boolean hasNext();

  long nextValue();
}
