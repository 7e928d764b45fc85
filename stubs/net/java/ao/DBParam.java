// Stand-in for net.java.ao.DBParam (Active Objects: a column value given when a row is created), written from
// the project's calls.
package net.java.ao;

public class DBParam {
  private final String field;
  private final Object value;

  public DBParam(String field, Object value) {
    this.field = field;
    this.value = value;
  }

  public String getField() {
    return field;
  }

  public Object getValue() {
    return value;
  }
}
