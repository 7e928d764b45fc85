// Stand-in for com.almworks.integers.LongArray (the maker's long collections), written from its callers:
// a growable list of longs.
package com.almworks.integers;

import java.util.Arrays;
import java.util.NoSuchElementException;

public class LongArray implements LongList, LongCollector {
  private long[] myValues = new long[16];
  private int mySize;

  @Override
  public int size() {
    return mySize;
  }

  @Override
  public long get(int index) {
    if (index < 0 || index >= mySize) throw new IndexOutOfBoundsException(index + " of " + mySize);
    return myValues[index];
  }

  @Override
  public void add(long value) {
    if (mySize == myValues.length) myValues = Arrays.copyOf(myValues, mySize * 2);
    myValues[mySize++] = value;
  }

  public void addAll(LongList values) {
    for (LongIterator it = values.iterator(); it.hasNext(); ) add(it.nextValue());
  }

  /** Sorts the values ascending and drops repeated ones. */
  public void sortUnique() {
    Arrays.sort(myValues, 0, mySize);
    int unique = 0;
    for (int i = 0; i < mySize; i++) {
      if (unique == 0 || myValues[unique - 1] != myValues[i]) myValues[unique++] = myValues[i];
    }
    mySize = unique;
  }

  @Override
  public LongIterator iterator() {
    return new LongIterator() {
      private int myNext;

      @Override
      public boolean hasNext() {
        return myNext < mySize;
      }

      @Override
      public long nextValue() {
        if (myNext >= mySize) throw new NoSuchElementException();
        return myValues[myNext++];
      }
    };
  }
}
