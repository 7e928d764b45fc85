// Stand-in for com.almworks.integers.LongCollector (the maker's long collections), written from its callers:
// what a long list or set can be filled through.
package com.almworks.integers;

public interface LongCollector {
  void add(long value);
}
