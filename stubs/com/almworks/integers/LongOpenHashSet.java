// Stand-in for com.almworks.integers.LongOpenHashSet (the maker's long collections), written from its callers:
// a hash set of longs over java.util.HashSet.
package com.almworks.integers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LongOpenHashSet implements LongSet, LongCollector {
  private final Set<Long> myValues = new HashSet<>();

  @Override
  public void add(long value) {
    myValues.add(value);
  }

  @Override
  public boolean contains(long value) {
    return myValues.contains(value);
  }

  public LongIterator iterator() {
    Iterator<Long> it = myValues.iterator();
    return new LongIterator() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public long nextValue() {
        return it.next();
      }
    };
  }
}
