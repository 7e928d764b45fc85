// Stand-in for com.almworks.integers.func.LongLongProcedure (the maker's long collections), written from its callers:
// a procedure over two longs.
package com.almworks.integers.func;

@FunctionalInterface
public interface LongLongProcedure {
  void invoke(long a, long b);
}
