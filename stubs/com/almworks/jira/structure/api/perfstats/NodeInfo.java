// Stand-in for com.almworks.jira.structure.api.perfstats.NodeInfo (the structure API), written from its callers:
// a node of a performance log tree: a text and its child nodes.
package com.almworks.jira.structure.api.perfstats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class NodeInfo {
  private final String myText;
  private final List<NodeInfo> myChildren;

  private NodeInfo(String text, List<NodeInfo> children) {
    myText = text;
    myChildren = children;
  }

  public String getText() {
    return myText;
  }

  public List<NodeInfo> getChildren() {
    return myChildren;
  }

  public static NodeInfo leaf(String text) {
    return new NodeInfo(text, Collections.emptyList());
  }

  public static NodeInfo branch(String text, NodeInfo... children) {
    return branch(text, Arrays.asList(children));
  }

  public static NodeInfo branch(String text, Collection<NodeInfo> children) {
    return new NodeInfo(text, Collections.unmodifiableList(new ArrayList<>(children)));
  }
}
