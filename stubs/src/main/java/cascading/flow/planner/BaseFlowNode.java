/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the base of every node: its element graph, taps and stats.
 */
package cascading.flow.planner;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.flow.planner.graph.ElementGraph;
import cascading.stats.FlowNodeStats;
import cascading.tap.Tap;
import cascading.util.Util;

/**
 * In this stub the node keeps only what it is given: unlike Cascading's node, which works out its
 * source, sink and trap taps from its element graph, the tap sets here stay empty unless a
 * subclass fills them, and the stats stay null unless a subclass sets them.
 */
public class BaseFlowNode implements FlowNode {

  private final String id = Util.createUniqueID();
  private final String name;
  private final int ordinal;
  private ElementGraph elementGraph;
  private FlowStep flowStep;
  private Map<String, String> flowNodeDescriptor = new LinkedHashMap<>();
  protected Set<Tap> sourceTaps = new LinkedHashSet<>();
  protected Set<Tap> sinkTaps = new LinkedHashSet<>();
  protected FlowNodeStats flowNodeStats;

  public BaseFlowNode(String name, int ordinal, Map<String, String> flowNodeDescriptor) {
    this.name = name;
    this.ordinal = ordinal;
    setFlowNodeDescriptor(flowNodeDescriptor);
  }

  public BaseFlowNode(ElementGraph elementGraph) {
    this(elementGraph, null);
  }

  public BaseFlowNode(ElementGraph elementGraph, Map<String, String> flowNodeDescriptor) {
    this("node", 0, elementGraph, flowNodeDescriptor);
  }

  public BaseFlowNode(String name, int ordinal, ElementGraph elementGraph, Map<String, String> flowNodeDescriptor) {
    this(name, ordinal, flowNodeDescriptor);
    this.elementGraph = elementGraph;
  }

  public void setFlowNodeDescriptor(Map<String, String> flowNodeDescriptor) {
    this.flowNodeDescriptor = flowNodeDescriptor == null ? new LinkedHashMap<String, String>() : flowNodeDescriptor;
  }

  public Map<String, String> getFlowNodeDescriptor() {
    return flowNodeDescriptor;
  }

  public void setFlowStep(FlowStep flowStep) {
    this.flowStep = flowStep;
  }

  @Override
  public FlowStep getFlowStep() {
    return flowStep;
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getOrdinal() {
    return ordinal;
  }

  @Override
  public ElementGraph getElementGraph() {
    return elementGraph;
  }

  @Override
  public FlowNodeStats getFlowNodeStats() {
    return flowNodeStats;
  }

  @Override
  public Set<Tap> getSourceTaps() {
    return sourceTaps;
  }

  @Override
  public Set<Tap> getSinkTaps() {
    return sinkTaps;
  }

  /**
   * Always empty in this stub, while Cascading's node returns the trap taps planned into it.
   */
  @Override
  public Collection<? extends Tap> getTraps() {
    return Collections.emptySet();
  }

  @Override
  public Map<String, String> getProcessAnnotations() {
    return Collections.emptyMap();
  }
}
