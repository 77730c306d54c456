/*
 * Presents one flow node's element graph through the shared element-graph info base class. The
 * base class receives the whole flow's step graph, while getGraph exposes only the node's own
 * element graph. Source, sink, checkpoint and tap lookups delegate to the owning flow and node
 * info. Element iteration is topological over that graph, and the step iteration and step-ID
 * lookup each yield exactly one entry, for the node's own step.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.Flows;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.tap.Tap;

import driven.management.cascading.info.TapInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Cascading3NodeElementGraphInfo extends AbstractElementGraphInfo<Cascading3FlowNodeInfo, ElementGraph>
  {
  private Cascading3FlowNodeInfo flowNodeInfo;
  private ElementGraph elementGraph;

  public Cascading3NodeElementGraphInfo( Cascading3FlowNodeInfo flowNodeInfo )
    {
    // The superclass gets the flow-wide step graph, whereas the elementGraph field below holds
    // only this node's graph.
    super( Flows.getStepGraphFrom( flowNodeInfo.getFlowStep().getFlow() ) );
    this.flowNodeInfo = flowNodeInfo;
    this.elementGraph = flowNodeInfo.getFlowNode().getElementGraph();
    }

  @Override
  public Cascading3FlowNodeInfo getInfo()
    {
    return flowNodeInfo;
    }

  @Override
  public ElementGraph getGraph()
    {
    return elementGraph;
    }

  @Override
  public Tap getSource( String name )
    {
    return getInfo().getFlowStep().getFlow().getSource( name );
    }

  @Override
  public Tap getSink( String name )
    {
    return getInfo().getFlowStep().getFlow().getSink( name );
    }

  @Override
  public Map<String, Tap> getCheckpointsMap()
    {
    return getInfo().getFlowStep().getFlow().getCheckpoints();
    }

  @Override
  public TapInfo getTapInfo( Tap tap )
    {
    return getInfo().getTapInfo( tap );
    }
  @Override
  public Iterator<FlowElement> getElementIterator()
    {
    ElementGraph elementGraph = getGraph();

    // A node without an element graph yields an empty iterator instead of failing.
    if( elementGraph == null )
      return Collections.emptyIterator();

    // Extent masking is applied to the node graph before the topological iterator is built over
    // it.
    ElementGraph graph = ElementGraphs.asExtentMaskedSubGraph( elementGraph );
    return ElementGraphs.getTopologicalIterator( graph );
    }

  @Override
  public Iterator<FlowStep> getStepIterator()
    {
    // Exactly one step is ever iterated, the step that owns this node.
    List<FlowStep> single = new ArrayList<FlowStep>( 1 );
    single.add( getInfo().getFlowStep() );

    return single.iterator();
    }

  @Override
  public List<String> getStepID( FlowElement flowElement )
    {
    List<String> single = new ArrayList<String>( 1 );
    // Every element maps to the same single ID, taken from the step's stats, so those stats must
    // be present.
    single.add( getInfo().getFlowStep().getFlowStepStats().getID() );

    return single;
    }
  }
