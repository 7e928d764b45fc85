// Stand-in for com.almworks.jira.structure.api.util.JsonUtil (the structure API), written from its callers:
// JSON writing and reading on Jackson 1.9.
package com.almworks.jira.structure.api.util;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

public final class JsonUtil {
  private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

  /** A new mapper with Jackson's defaults. */
  public static ObjectMapper defaultMapper() {
    return new ObjectMapper();
  }

  /** The object as JSON text, or null if it cannot be written. */
  public static String toJson(Object object, ObjectMapper mapper) {
    try {
      return mapper.writeValueAsString(object);
    } catch (IOException e) {
      logger.warn("cannot write JSON of " + object.getClass().getName(), e);
      return null;
    }
  }

  /** The object the JSON text holds, or null if it cannot be read. */
  public static <T> T fromJson(String json, Class<T> type, ObjectMapper mapper) {
    try {
      return json == null ? null : mapper.readValue(json, type);
    } catch (IOException e) {
      logger.warn("cannot read JSON as " + type.getName(), e);
      return null;
    }
  }
}
