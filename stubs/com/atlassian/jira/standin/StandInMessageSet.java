// Stand-in host: a set of error messages (JQL validation), in the order they were added.
package com.atlassian.jira.standin;

import com.atlassian.jira.util.MessageSet;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Only errors are held here, while Jira's MessageSet also carries warning messages.
 */
public final class StandInMessageSet implements MessageSet {
  private final Set<String> myErrors = new LinkedHashSet<>();

  void addErrorMessage(String message) {
    myErrors.add(message);
  }

  @Override
  public boolean hasAnyErrors() {
    return !myErrors.isEmpty();
  }

  @Override
  public Set<String> getErrorMessages() {
    return Collections.unmodifiableSet(myErrors);
  }

  @Override
  public String toString() {
    return myErrors.toString();
  }
}
