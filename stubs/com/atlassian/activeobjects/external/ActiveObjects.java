// Stand-in for com.atlassian.activeobjects.external.ActiveObjects (the host's Active Objects entity store),
// written from the project's calls (through AOHelper). A where clause is a conjunction of "COLUMN = ?" and
// "COLUMN IN (?, ...)" conditions joined by " AND ", its values given as parameters; null or empty selects every
// row.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.RawEntity;

/**
 * Only these five methods are declared here; the public ActiveObjects interface has more, such as
 * count, delete, migrate and executeInTransaction.
 */
public interface ActiveObjects {
  /**
   * Inserts a row with these column values (the primary key is generated) and gives its entity.
   */
  <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

  /**
   * The entity with this primary key, or null.
   */
  <T extends RawEntity<K>, K> T get(Class<T> type, K id);

  /**
   * The entities matching the where clause, in primary key order.
   */
  <T extends RawEntity<K>, K> T[] find(Class<T> type, String where, Object... params);

  /**
   * Hands each entity matching the where clause to the callback, in primary key order.
   */
  <T extends RawEntity<K>, K> void stream(Class<T> type, String where, Object[] params, EntityStreamCallback<T, K> callback);

  /**
   * Deletes the rows matching the where clause; gives how many.
   */
  <T extends RawEntity<K>, K> int deleteWithSQL(Class<T> type, String where, Object... params);
}
