// Stand-in for net.java.ao.RawEntity (an Active Objects entity keyed by a primary key of type T), written
// from the project's calls.
package net.java.ao;

public interface RawEntity<T> {
  /**
   * Writes the values set through the entity's mutators to its row.
   */
  void save();
}
