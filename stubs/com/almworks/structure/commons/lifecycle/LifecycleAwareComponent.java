// Stand-in for com.almworks.structure.commons.lifecycle.LifecycleAwareComponent (the maker's shared library:
// a component started and stopped with the plugin), written from the project's calls.
package com.almworks.structure.commons.lifecycle;

public abstract class LifecycleAwareComponent {
  private boolean myStarted;

  public final synchronized void start() {
    if (!myStarted) {
      startComponent();
      myStarted = true;
    }
  }

  public final synchronized void stop() {
    if (myStarted) {
      myStarted = false;
      stopComponent();
    }
  }

  protected abstract void startComponent();

  protected abstract void stopComponent();
}
