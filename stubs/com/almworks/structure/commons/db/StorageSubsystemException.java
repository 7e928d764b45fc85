// Stand-in for com.almworks.structure.commons.db.StorageSubsystemException (the maker's shared library: a
// storage failure), written from the project's calls.
package com.almworks.structure.commons.db;

public class StorageSubsystemException extends RuntimeException {
  public StorageSubsystemException(String message) {
    super(message);
  }

  public StorageSubsystemException(String message, Throwable cause) {
    super(message, cause);
  }
}
