// Stand-in for the host's Active Objects store (com.atlassian.activeobjects.external.ActiveObjects), written from
// the project's entities (deliver/ao/*AO.kt) and AOHelper's calls: an in-memory store, one table per entity
// interface (named by @Table), rows keyed by a generated primary key. Entities are java.lang.reflect.Proxy instances
// whose getters and setters map to the @Accessor/@PrimaryKey and @Mutator column names (an unannotated getter or
// setter maps to the column of the annotated one of the same property); setters change the entity only, save()
// writes them to the row. Thread-safe: each table is locked while it is read or written.
package com.atlassian.activeobjects.standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.java.ao.Accessor;
import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Mutator;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

public class StandInActiveObjects implements ActiveObjects {
  private static final Pattern EQ = Pattern.compile("(\\w+) = \\?");
  private static final Pattern IN = Pattern.compile("(\\w+) IN \\(((?:\\?(?:, \\?)*)?)\\)");

  private final Map<Class<?>, TableStore> myTables = new ConcurrentHashMap<>();

  @Override
  public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
    TableStore table = table(type);
    return table.entity(type, table.insert(params));
  }

  @Override
  public <T extends RawEntity<K>, K> T get(Class<T> type, K id) {
    TableStore table = table(type);
    Map<String, Object> row = table.row(id);
    return row == null ? null : table.entity(type, row);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends RawEntity<K>, K> T[] find(Class<T> type, String where, Object... params) {
    TableStore table = table(type);
    List<Map<String, Object>> rows = table.select(where, params);
    T[] result = (T[]) Array.newInstance(type, rows.size());
    for (int i = 0; i < result.length; i++) {
      result[i] = table.entity(type, rows.get(i));
    }
    return result;
  }

  @Override
  public <T extends RawEntity<K>, K> void stream(Class<T> type, String where, Object[] params,
    EntityStreamCallback<T, K> callback)
  {
    TableStore table = table(type);
    for (Map<String, Object> row : table.select(where, params)) {
      callback.onRowRead(table.entity(type, row));
    }
  }

  @Override
  public <T extends RawEntity<K>, K> int deleteWithSQL(Class<T> type, String where, Object... params) {
    return table(type).delete(where, params);
  }

  private TableStore table(Class<?> type) {
    return myTables.computeIfAbsent(type, TableStore::new);
  }

  /**
   * A column of an entity's table, as its annotated getter declares it.
   */
  private static final class Column {
    final String name;
    final boolean generated;

    Column(String name, Method getter) {
      this.name = name;
      generated = getter.isAnnotationPresent(AutoIncrement.class);
    }
  }

  /**
   * The value as a column keeps it: whole numbers as Long, other numbers as BigDecimal.
   */
  private static Object normalize(Object value) {
    if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
      return ((Number) value).longValue();
    }
    if (value instanceof Float || value instanceof Double) {
      return BigDecimal.valueOf(((Number) value).doubleValue());
    }
    return value;
  }

  /**
   * The kept value as the getter's type gives it; null gives a primitive's zero.
   */
  private static Object convert(Object value, Class<?> type) {
    if (value == null) {
      if (!type.isPrimitive()) return null;
      if (type == boolean.class) return false;
      if (type == char.class) return (char) 0;
      value = 0L;
    }
    if (value instanceof Number) {
      Number n = (Number) value;
      if (type == long.class || type == Long.class) return n.longValue();
      if (type == int.class || type == Integer.class) return n.intValue();
      if (type == short.class || type == Short.class) return n.shortValue();
      if (type == byte.class || type == Byte.class) return n.byteValue();
      if (type == double.class || type == Double.class) return n.doubleValue();
      if (type == float.class || type == Float.class) return n.floatValue();
    }
    return value;
  }

  /**
   * One entity interface's table: its schema and rows.
   */
  private static final class TableStore {
    final String name;
    final Column primaryKey;
    final Map<String, Column> columns = new LinkedHashMap<>();
    final Map<String, Column> getters = new HashMap<>();
    final Map<String, Column> setters = new HashMap<>();
    /**
     * Rows sit in a map sorted by key, so find and stream always give them in primary key order;
     * the database behind Active Objects promises no order for a query without ORDER BY.
     */
    final TreeMap<Long, Map<String, Object>> rows = new TreeMap<>();
    long nextId = 1;

    TableStore(Class<?> type) {
      Table table = type.getAnnotation(Table.class);
      name = table == null ? type.getSimpleName() : table.value();
      Column primaryKey = null;
      for (Method m : type.getMethods()) {
        if (Modifier.isStatic(m.getModifiers()) || m.isDefault() || m.getParameterCount() != 0) continue;
        Accessor accessor = m.getAnnotation(Accessor.class);
        PrimaryKey key = m.getAnnotation(PrimaryKey.class);
        // A getter with neither @Accessor nor @PrimaryKey gets a column here only through an
        // annotated method of the same property, and otherwise throws
        // UnsupportedOperationException when called; Active Objects itself names a column after
        // any entity getter.
        if (accessor == null && key == null) continue;
        Column column = new Column(accessor != null ? accessor.value() : key.value(), m);
        columns.put(column.name, column);
        getters.put(m.getName(), column);
        if (key != null) primaryKey = column;
      }
      if (primaryKey == null) throw new IllegalStateException("entity " + type.getName() + " has no @PrimaryKey");
      this.primaryKey = primaryKey;
      Map<String, Column> byProperty = new HashMap<>();
      getters.forEach((getter, column) -> byProperty.put(property(getter), column));
      for (Method m : type.getMethods()) {
        if (Modifier.isStatic(m.getModifiers()) || m.isDefault()) continue;
        String method = m.getName();
        if (m.getParameterCount() == 0 && !getters.containsKey(method) && byProperty.containsKey(property(method))) {
          getters.put(method, byProperty.get(property(method)));
        }
        if (m.getParameterCount() == 1 && method.startsWith("set")) {
          Mutator mutator = m.getAnnotation(Mutator.class);
          Column column = mutator != null ? columns.get(mutator.value()) : byProperty.get(property(method));
          if (mutator != null && column == null) {
            throw new IllegalStateException("entity " + type.getName() + ": @Mutator of no @Accessor column " + mutator.value());
          }
          if (column != null && (mutator != null || !setters.containsKey(method))) setters.put(method, column);
        }
      }
    }

    private static String property(String method) {
      if (method.startsWith("get") || method.startsWith("set")) return method.substring(3);
      if (method.startsWith("is")) return method.substring(2);
      return method;
    }

    private Column column(String column) {
      Column c = columns.get(column);
      if (c == null) throw new IllegalStateException("table " + name + " has no column " + column);
      return c;
    }

    synchronized Map<String, Object> insert(DBParam[] params) {
      Map<String, Object> row = new HashMap<>();
      for (DBParam param : params) {
        row.put(column(param.getField()).name, normalize(param.getValue()));
      }
      Object id = row.get(primaryKey.name);
      if (id == null && primaryKey.generated) {
        id = nextId;
        row.put(primaryKey.name, id);
      }
      if (!(id instanceof Long)) throw new IllegalStateException("table " + name + ": no whole-number primary key given");
      if (rows.containsKey(id)) throw new IllegalStateException("table " + name + ": primary key " + id + " is taken");
      rows.put((Long) id, row);
      nextId = Math.max(nextId, (Long) id + 1);
      return new HashMap<>(row);
    }

    synchronized Map<String, Object> row(Object id) {
      Map<String, Object> row = rows.get(normalize(id));
      return row == null ? null : new HashMap<>(row);
    }

    /**
     * Writes the changed values to the row; a row deleted meanwhile stays deleted.
     */
    synchronized void update(Object id, Map<String, Object> changes) {
      Map<String, Object> row = rows.get(normalize(id));
      if (row == null) return;
      Map<String, Object> updated = new HashMap<>(row);
      updated.putAll(changes);
      rows.put((Long) normalize(id), updated);
    }

    synchronized List<Map<String, Object>> select(String where, Object[] params) {
      Condition condition = parse(where, params);
      List<Map<String, Object>> result = new ArrayList<>();
      for (Map<String, Object> row : rows.values()) {
        if (condition.matches(row)) result.add(new HashMap<>(row));
      }
      return result;
    }

    synchronized int delete(String where, Object[] params) {
      Condition condition = parse(where, params);
      int before = rows.size();
      rows.values().removeIf(condition::matches);
      return before - rows.size();
    }

    /**
     * Parses the where clause AOHelper builds: conditions "COLUMN = ?" and "COLUMN IN (?, ...)" joined by " AND ",
     * taking the parameters in order.
     */
    private Condition parse(String where, Object[] params) {
      List<Condition> conditions = new ArrayList<>();
      int next = 0;
      if (where != null && !where.trim().isEmpty()) {
        for (String part : where.trim().split(" AND ")) {
          Matcher eq = EQ.matcher(part.trim());
          Matcher in = IN.matcher(part.trim());
          if (eq.matches()) {
            Column column = column(eq.group(1));
            Object value = normalize(params[next++]);
            conditions.add(row -> same(row.get(column.name), value));
          } else if (in.matches()) {
            Column column = column(in.group(1));
            int count = in.group(2).isEmpty() ? 0 : in.group(2).split(",").length;
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < count; i++) values.add(normalize(params[next++]));
            conditions.add(row -> values.stream().anyMatch(v -> same(row.get(column.name), v)));
          } else {
            // Active Objects hands the where clause to the database as SQL, so OR, LIKE,
            // comparisons, IS NULL and other forms work there; here every form but these two
            // throws.
            throw new IllegalArgumentException("unsupported where clause: " + part);
          }
        }
      }
      int given = params == null ? 0 : params.length;
      if (next != given) throw new IllegalArgumentException("where clause \"" + where + "\" takes " + next + " values, " + given + " given");
      return row -> conditions.stream().allMatch(c -> c.matches(row));
    }

    /**
     * SQL equality of kept values: null equals nothing.
     */
    private static boolean same(Object a, Object b) {
      if (a == null || b == null) return false;
      if (a instanceof BigDecimal && b instanceof Long) b = BigDecimal.valueOf((Long) b);
      if (b instanceof BigDecimal && a instanceof Long) a = BigDecimal.valueOf((Long) a);
      if (a instanceof BigDecimal && b instanceof BigDecimal) return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
      return a.equals(b);
    }

    <T> T entity(Class<T> type, Map<String, Object> row) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Entity(this, row)));
    }
  }

  private interface Condition {
    boolean matches(Map<String, Object> row);
  }

  /**
   * An entity: the row's values as read, the changes its setters made, save() writing them.
   */
  private static final class Entity implements InvocationHandler {
    private final TableStore myTable;
    private final Object myId;
    private final Map<String, Object> myValues;
    private final Map<String, Object> myChanges = new HashMap<>();

    Entity(TableStore table, Map<String, Object> row) {
      myTable = table;
      myId = row.get(table.primaryKey.name);
      myValues = row;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
      String name = method.getName();
      int count = args == null ? 0 : args.length;
      if (name.equals("equals") && count == 1) {
        Object other = args[0];
        if (other == null || !Proxy.isProxyClass(other.getClass())) return false;
        InvocationHandler handler = Proxy.getInvocationHandler(other);
        return handler instanceof Entity && ((Entity) handler).myTable == myTable && ((Entity) handler).myId.equals(myId);
      }
      if (name.equals("hashCode") && count == 0) return Objects.hash(myTable.name, myId);
      if (name.equals("toString") && count == 0) return myTable.name + myValues;
      if (name.equals("save") && count == 0) {
        myTable.update(myId, myChanges);
        myChanges.clear();
        return null;
      }
      Column getter = myTable.getters.get(name);
      if (getter != null && count == 0) return convert(myValues.get(getter.name), method.getReturnType());
      Column setter = myTable.setters.get(name);
      if (setter != null && count == 1) {
        if (setter == myTable.primaryKey) throw new IllegalStateException("table " + myTable.name + ": the primary key is not set");
        Object value = normalize(args[0]);
        myValues.put(setter.name, value);
        myChanges.put(setter.name, value);
        return null;
      }
      throw new UnsupportedOperationException("table " + myTable.name + ": " + method + " maps to no column");
    }
  }
}
