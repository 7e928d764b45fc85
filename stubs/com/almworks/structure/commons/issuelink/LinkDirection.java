// Stand-in for com.almworks.structure.commons.issuelink.LinkDirection (the maker's shared library: which way
// an issue link is followed), written from the project's calls.
package com.almworks.structure.commons.issuelink;

public enum LinkDirection {
  INWARD
}
