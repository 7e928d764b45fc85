// Stand-in for com.almworks.structure.commons.db.AOHelper (the maker's shared library: reads and writes
// Active Objects entities), written from the project's calls.
package com.almworks.structure.commons.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.RawEntity;

public class AOHelper {
  private final ActiveObjects myActiveObjects;
  private final AOLock myLock;

  public AOHelper(ActiveObjects activeObjects, AOLock lock) {
    myActiveObjects = activeObjects;
    myLock = lock;
  }

  /**
   * The entity with this primary key, or null.
   */
  public <T extends RawEntity<K>, K> T get(Class<T> type, K id) {
    return myActiveObjects.get(type, id);
  }

  public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
    myLock.lock();
    try {
      return myActiveObjects.create(type, params);
    } finally {
      myLock.unlock();
    }
  }

  /**
   * The entities matching every condition; with none, all of them.
   */
  public <T extends RawEntity<K>, K> T[] find(Class<T> type, Where... wheres) {
    return myActiveObjects.find(type, clause(wheres), values(wheres));
  }

  /**
   * Hands each entity matching every condition to the callback; with no condition, every entity.
   */
  public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback, Where... wheres) {
    myActiveObjects.stream(type, clause(wheres), values(wheres), callback);
  }

  public <T extends RawEntity<K>, K> void delete(Class<T> type, Where... wheres) {
    myLock.lock();
    try {
      myActiveObjects.deleteWithSQL(type, clause(wheres), values(wheres));
    } finally {
      myLock.unlock();
    }
  }

  public static void save(RawEntity<?> entity) {
    entity.save();
  }

  /**
   * The conditions' clauses joined by AND; empty for none.
   */
  private static String clause(Where[] wheres) {
    return Arrays.stream(wheres).map(where -> where.myClause).collect(Collectors.joining(" AND "));
  }

  private static Object[] values(Where[] wheres) {
    return Arrays.stream(wheres).flatMap(where -> Arrays.stream(where.myValues)).toArray();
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
