// Stand-in for com.almworks.structure.commons.forest.gfs.StructureLockTimeoutException (the maker's shared
// library: a lock on a forest not acquired in time), written from the project's calls.
package com.almworks.structure.commons.forest.gfs;

public class StructureLockTimeoutException extends RuntimeException {
}
