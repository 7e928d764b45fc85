// Stand-in for com.almworks.structure.commons.db.AOLock (the maker's shared library: the lock guarding Active
// Objects work), written from the project's calls: AOHelper holds it while it writes (creates and deletes).
package com.almworks.structure.commons.db;

import java.util.concurrent.locks.ReentrantLock;

public class AOLock {
  private final ReentrantLock myLock = new ReentrantLock();

  public void lock() {
    myLock.lock();
  }

  public void unlock() {
    myLock.unlock();
  }
}
