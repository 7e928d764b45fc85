// Stand-in for com.almworks.integers.LongObjListMap (the maker's long collections), written from its callers:
// a map from long keys to values, iterated in key order, over java.util.TreeMap.
package com.almworks.integers;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class LongObjListMap<T> {
  private final TreeMap<Long, T> myMap = new TreeMap<>();

  public int size() {
    return myMap.size();
  }

  /** Sets the key's value, replacing the value it had. */
  public void put(long key, T value) {
    myMap.put(key, value);
  }

  /** The key's value, or null when the key has none. */
  public T get(long key) {
    return myMap.get(key);
  }

  public Iterator<Entry<T>> iterator() {
    Iterator<Map.Entry<Long, T>> it = myMap.entrySet().iterator();
    return new Iterator<Entry<T>>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public Entry<T> next() {
        Map.Entry<Long, T> e = it.next();
        return new Entry<>(e.getKey(), e.getValue());
      }
    };
  }

  /** One key and its value. */
  public static final class Entry<T> {
    private final long myKey;
    private final T myValue;

    private Entry(long key, T value) {
      myKey = key;
      myValue = value;
    }

    public long left() {
      return myKey;
    }

    public T right() {
      return myValue;
    }
  }
}
