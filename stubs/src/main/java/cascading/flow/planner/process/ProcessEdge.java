/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: an edge between two steps or two nodes.
 */
package cascading.flow.planner.process;

import java.util.Map;

import cascading.util.Util;

public class ProcessEdge {

  private final String id = Util.createUniqueID();
  private final String sourceProcessID;
  private final String sinkProcessID;
  private final Map<String, String> edgeAnnotations;

  public ProcessEdge(String sourceProcessID, String sinkProcessID, Map<String, String> edgeAnnotations) {
    this.sourceProcessID = sourceProcessID;
    this.sinkProcessID = sinkProcessID;
    this.edgeAnnotations = edgeAnnotations;
  }

  public String getID() {
    return id;
  }

  public String getSourceProcessID() {
    return sourceProcessID;
  }

  public String getSinkProcessID() {
    return sinkProcessID;
  }

  public Map<String, String> getEdgeAnnotations() {
    return edgeAnnotations;
  }
}
