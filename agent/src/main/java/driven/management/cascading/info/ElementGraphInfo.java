/*
 * Abstract view of a flow's plan as two graphs for subclasses to fill. One is a graph of steps
 * whose edges are opaque objects keyed by string; the other is a graph of flow elements whose
 * edges are Scopes. Edge endpoints are resolved through the getEdgeSource/getEdgeTarget and
 * getStepEdgeSource/getStepEdgeTarget pairs, and taps are also classified by role and checkpoint
 * kind.
 */
package driven.management.cascading.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.Scope;
import cascading.pipe.SubAssembly;
import cascading.tap.Tap;
import cascading.util.Util;

import driven.management.info.TapRole;
import driven.management.util.CascadingUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ElementGraphInfo
  {
  /**
   * Joins the two step IDs, source first, and passes the result to Util.createID, so the ID
   * depends only on the endpoints and their order; swapping them changes the input string.
   */
  public static String makeID( FlowStep edgeSource, FlowStep edgeTarget )
    {
    return Util.createID( edgeSource.getID() + edgeTarget.getID() );
    }

  /**
   * Same scheme for element edges, using CascadingUtil.getIDFor for each endpoint.
   */
  public static String makeID( FlowElement edgeSource, FlowElement edgeTarget )
    {
    return Util.createID( CascadingUtil.getIDFor( edgeSource ) + CascadingUtil.getIDFor( edgeTarget ) );
    }

  public abstract Iterator<FlowStep> getStepIterator();

  public abstract Iterator<FlowElement> getElementIterator();

  public abstract List<String> getStepID( FlowElement flowElement );

  public abstract TapRole getTapRole( Tap tap );

  public abstract boolean isAnonymousCheckpoint( Tap tap );

  public abstract boolean isUserCheckpoint( Tap tap );

  public abstract List<FlowElement> getSuccessors( FlowElement flowElement );

  public abstract List<FlowElement> getPredecessors( FlowElement flowElement );

  public abstract Map<Scope, SubAssembly> getIncomingAssemblyEdges();

  public abstract Map<Scope, SubAssembly> getOutgoingAssemblyEdges();

  public abstract FlowElement getEdgeSource( Scope elementEdge );

  public abstract Set addParents( Set<FlowElement> parentSet, FlowElement element );

  public abstract FlowElement getEdgeTarget( Scope scope );

  public abstract List<Scope> getElementEdges();

  public abstract Map<String, Object> getStepEdges();

  public abstract FlowStep getStepEdgeSource( Object stepEdge );

  public abstract FlowStep getStepEdgeTarget( Object stepEdge );

  public abstract Map<String, Tap> getCheckpointsMap();

  public abstract TapInfo getTapInfo( Tap tap );
  }
