// Stand-in for com.almworks.structure.commons.rest.InvalidDataException (the maker's shared library: invalid
// input data), written from the project's calls.
package com.almworks.structure.commons.rest;

public class InvalidDataException extends RuntimeException {
}
