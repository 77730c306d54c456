/*
 * Supplies the Cascading 2 step graph and pipe graph of the wrapped flow through the Flows helper,
 * and wraps them for element queries.
 */
package driven.management.cascading2.info;

import cascading.flow.Flow;
import cascading.flow.Flows;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.FlowStepGraph;

import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.InfoFactory;

public class Cascading2FlowInfo extends FlowInfo<FlowStepGraph, ElementGraph>
  {
  public Cascading2FlowInfo( InfoFactory infoFactory, Flow flow )
    {
    super( infoFactory, flow );
    }

  @Override
  public FlowStepGraph getStepGraph()
    {
    return Flows.getStepGraphFrom( flow );
    }

  @Override
  public ElementGraph getPipeGraph()
    {
    return Flows.getPipeGraphFrom( flow );
    }

  @Override
  public ElementGraphInfo getElementGraphInfo()
    {
    // Each call builds a new info object holding its own copy of the pipe graph, so no state is
    // shared between calls.
    return new Cascading2FlowElementGraphInfo( this, getPipeGraph(), getStepGraph() );
    }
  }
