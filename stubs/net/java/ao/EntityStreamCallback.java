// Stand-in for net.java.ao.EntityStreamCallback (Active Objects: receives each row of a streamed read),
// written from the project's calls.
package net.java.ao;

public interface EntityStreamCallback<T extends RawEntity<K>, K> {
  void onRowRead(T t);
}
