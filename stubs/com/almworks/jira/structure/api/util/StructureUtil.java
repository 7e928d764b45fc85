// Stand-in for com.almworks.jira.structure.api.util.StructureUtil (the structure API), written from its callers:
// helpers for debug output, logging and URLs.
package com.almworks.jira.structure.api.util;

import org.slf4j.Logger;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class StructureUtil {
  /** The value as JSON, for debug output. */
  public static String toDebugJson(Object value) {
    return JsonUtil.toJson(value, JsonUtil.defaultMapper());
  }

  /** Logs a warning; the exception's stack trace only when debug logging is on. */
  public static void warnExceptionIfDebug(Logger logger, String message, Throwable e) {
    if (logger.isDebugEnabled()) {
      logger.warn(message, e);
    } else {
      logger.warn(message + ": " + e);
    }
  }

  /** The text encoded for a URL query (UTF-8). */
  public static String encodeURL(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }
}
