// Stand-in for com.almworks.jira.structure.api.attribute.AttributeSpec (the structure API), written from its callers:
// an attribute, named by id and parameters, with the format of its values.
package com.almworks.jira.structure.api.attribute;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class AttributeSpec<T> {
  private final String myId;
  private final ValueFormat<T> myFormat;
  private final Map<String, Object> myParams;

  public AttributeSpec(String id, ValueFormat<T> format, Map<String, Object> params) {
    myId = id;
    myFormat = format;
    myParams = params == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(params));
  }

  public String getId() {
    return myId;
  }

  public ValueFormat<T> getFormat() {
    return myFormat;
  }

  public Map<String, Object> getParams() {
    return myParams;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AttributeSpec)) return false;
    AttributeSpec<?> that = (AttributeSpec<?>) o;
    return Objects.equals(myId, that.myId) && Objects.equals(myFormat, that.myFormat) && myParams.equals(that.myParams);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myFormat, myParams);
  }

  @Override
  public String toString() {
    return myId + (myParams.isEmpty() ? "" : myParams.toString()) + ":" + myFormat;
  }
}
