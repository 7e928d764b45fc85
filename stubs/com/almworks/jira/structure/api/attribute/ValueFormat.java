// Stand-in for com.almworks.jira.structure.api.attribute.ValueFormat (the structure API), written from its callers:
// the form an attribute's value takes, known by name.
package com.almworks.jira.structure.api.attribute;

import java.util.HashMap;
import java.util.Map;

public final class ValueFormat<T> {
  private static final Map<String, ValueFormat<?>> STANDARD = new HashMap<>();

  /** Text values (String). */
  public static final ValueFormat<String> TEXT = standard("text");
  /** Points in time, epoch milliseconds (Long). */
  public static final ValueFormat<Long> TIME = standard("time");

  private final String myFormatId;

  ValueFormat(String formatId) {
    myFormatId = formatId;
  }

  private static <T> ValueFormat<T> standard(String formatId) {
    ValueFormat<T> format = new ValueFormat<>(formatId);
    STANDARD.put(formatId, format);
    return format;
  }

  /** The standard format of that name, or null if there is none. */
  public static ValueFormat<?> getStandardFormat(String formatId) {
    return STANDARD.get(formatId);
  }

  public String getFormatId() {
    return myFormatId;
  }

  @Override
  public String toString() {
    return myFormatId;
  }
}
