// Stand-in for com.almworks.structure.commons.rest.ErrorResponseException (the maker's shared library: an
// exception carrying the response to give), written from the project's calls.
package com.almworks.structure.commons.rest;

import javax.ws.rs.core.Response;

public class ErrorResponseException extends RuntimeException {
  private final Response myResponse;

  public ErrorResponseException(Response response) {
    myResponse = response;
  }

  public Response getResponse() {
    return myResponse;
  }
}
