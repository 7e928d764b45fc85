// Stand-in for com.almworks.jira.structure.api.rest.RestAttributeSpec (the structure API), written from its callers:
// an attribute spec as REST JSON: id, format name and parameters.
package com.almworks.jira.structure.api.rest;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.LinkedHashMap;
import java.util.Map;

public class RestAttributeSpec {
  public String id;
  public String format;
  public Map<String, Object> params;

  public static RestAttributeSpec toRest(AttributeSpec<?> spec) {
    RestAttributeSpec rest = new RestAttributeSpec();
    rest.id = spec.getId();
    rest.format = spec.getFormat().getFormatId();
    rest.params = new LinkedHashMap<>(spec.getParams());
    return rest;
  }
}
