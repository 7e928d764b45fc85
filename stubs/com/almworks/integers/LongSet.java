// Stand-in for com.almworks.integers.LongSet (the maker's long collections), written from its callers.
package com.almworks.integers;

public interface LongSet {
  boolean contains(long value);
}
