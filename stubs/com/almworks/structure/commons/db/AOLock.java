// Stand-in for com.almworks.structure.commons.db.AOLock (the maker's shared library: the lock guarding Active
// Objects work), written from the project's calls.
package com.almworks.structure.commons.db;

public class AOLock {
}
