/*
 * Exposes a Cascading 3 Flow's step graph and pipe graph through the Flows helpers, fetching them
 * from the flow on each call rather than caching. getElementGraphInfo builds a fresh
 * Cascading3FlowElementGraphInfo around this object on every call. getCanonicalHash prefers a hash
 * the flow itself supplies and otherwise computes one from the pipe graph.
 */
package driven.management.cascading3.info;

import cascading.flow.Flow;
import cascading.flow.Flows;
import cascading.flow.planner.PlannerInfo;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.process.FlowStepGraph;

import driven.common.util.ReflectUtil;
import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.InfoFactory;

/**
 * This class provides read access to the underlying Flow instance and cascading managed instances of
 * FlowStepGraph, FlowElementGraph.
 */
public class Cascading3FlowInfo extends FlowInfo<FlowStepGraph, FlowElementGraph>
  {
  public Cascading3FlowInfo( InfoFactory infoFactory, Flow flow )
    {
    super( infoFactory, flow );
    }

  @Override
  public FlowStepGraph getStepGraph()
    {
    return Flows.getStepGraphFrom( flow );
    }

  @Override
  public FlowElementGraph getPipeGraph()
    {
    return Flows.getFlowElementGraphFrom( flow );
    }

  @Override
  public ElementGraphInfo getElementGraphInfo()
    {
    return new Cascading3FlowElementGraphInfo( this );
    }

  public PlannerInfo getPlannerInfo()
    {
    return flow.getPlannerInfo();
    }

  @Override
  public String getCanonicalHash()
    {
    try
      {
      // The flow's getFlowCanonicalHash is called reflectively only if it exists; a null result
      // falls through to hashing the element graph here.
      String id = (String) ReflectUtil.invokeInstanceMethodIfExists( flow, "getFlowCanonicalHash" );

      if( id != null )
        return id;

      cascading.flow.planner.graph.FlowElementGraph graph = getPipeGraph();

      if( graph == null )
        return null;

      return ElementGraphs.canonicalHash( graph );
      }
    catch( Throwable throwable )
      {
      // After ThrowableUtil.propagateIfVME has seen the throwable, anything else is logged and
      // turned into a null hash, so callers must accept null.
      ThrowableUtil.propagateIfVME( throwable );

      DrivenLogger.LOG.debug( "unable to generate canonical hash: {}", throwable.getMessage() );
      DrivenLogger.LOG.trace( "unable to generate canonical hash", throwable );

      return null;
      }
    }
  }
