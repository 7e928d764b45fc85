// Stand-in for com.almworks.structure.commons.db.AOHelper (the maker's shared library: reads and writes
// Active Objects entities), written from the project's calls.
package com.almworks.structure.commons.db;

import java.util.Collection;
import java.util.Collections;
import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.RawEntity;

public class AOHelper {
  /**
   * The entity with this primary key, or null.
   */
  public <T extends RawEntity<K>, K> T get(Class<T> type, K id) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /**
   * The entities matching every condition; with none, all of them.
   */
  public <T extends RawEntity<K>, K> T[] find(Class<T> type, Where... wheres) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  /**
   * Hands each entity matching every condition to the callback; with no condition, every entity.
   */
  public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback, Where... wheres) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public <T extends RawEntity<K>, K> void delete(Class<T> type, Where... wheres) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public static void save(RawEntity<?> entity) {
    throw new UnsupportedOperationException("stand-in: not yet");
  }

  public static Where whereEq(String column, Object value) {
    return new Where(column + " = ?", new Object[] {value});
  }

  public static Where whereIn(String column, Collection<?> values) {
    return new Where(column + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")",
      values.toArray());
  }

  /**
   * A condition on one column: an SQL clause with a "?" for each of its values.
   */
  public static final class Where {
    private final String myClause;
    private final Object[] myValues;

    private Where(String clause, Object[] values) {
      myClause = clause;
      myValues = values;
    }
  }
}
