// Stand-in for com.almworks.structure.commons.rest.RestUtil (the maker's shared library: REST helpers),
// written from the project's calls.
package com.almworks.structure.commons.rest;

import javax.ws.rs.core.Response;

public class RestUtil {
  /**
   * Longest text kept whole in debug output.
   */
  private static final int DEBUG_LIMIT = 200;

  /**
   * The text cut to DEBUG_LIMIT characters for debug output, "..." marking a cut.
   */
  public static String debugAbbreviate(String text) {
    if (text == null || text.length() <= DEBUG_LIMIT) return text;
    return text.substring(0, DEBUG_LIMIT) + "...";
  }

  /**
   * The status and the abbreviated entity of a response, for debug output.
   */
  public static String toString(Response response) {
    if (response == null) return "null";
    return response.getStatus() + " " + debugAbbreviate(String.valueOf(response.getEntity()));
  }
}
