/*
 * Exposes a Cascading 2 flow's pipe graph and step graph through the ElementGraphInfo interface:
 * element and step ordering, edges, tap roles, sub-assembly boundaries and checkpoint checks.
 * Element traversals go through getTopologicalIteratorRetry. When building the iterator fails,
 * that method rebuilds the graph, retries and may replace the held pipe graph, so every later
 * query runs on the latest copy. Parent pipes are placed in front of each pipe they enclose. The
 * step lookup is built once, on first use, from each step's own graph. Sub-assembly edges are
 * found by reading private pipe arrays through reflection and walking back to a pipe that is a
 * graph vertex.
 */
package driven.management.cascading2.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.ElementGraph;
import cascading.flow.planner.FlowStepGraph;
import cascading.flow.planner.Scope;
import cascading.pipe.Pipe;
import cascading.pipe.SubAssembly;
import cascading.property.ConfigDef;
import cascading.tap.Tap;
import cascading.util.Util;

import driven.common.util.ReflectUtil;
import driven.common.util.logging.DrivenLogger;
import driven.extension.common.collect.ArrayListMultimap;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.TapInfo;
import driven.management.info.TapRole;
import driven.management.util.CascadingUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graphs;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

public class Cascading2FlowElementGraphInfo extends ElementGraphInfo
  {
  /**
   * Private copy of the pipe graph; getTopologicalIteratorRetry with updateField true may replace
   * it with a rebuilt copy.
   */
  private ElementGraph elementGraph;
  private final FlowStepGraph stepGraph;
  /**
   * Lazily built by getElementStepMap, mapping each element to the IDs of every step whose graph
   * holds it; null until the first getStepID call.
   */
  private ArrayListMultimap<FlowElement, String> map;

  FlowInfo flowInfo;

  public Cascading2FlowElementGraphInfo( FlowInfo flowInfo, ElementGraph elementGraph, FlowStepGraph stepGraph )
    {
    this.flowInfo = flowInfo;
    // The graph is copied, so the queries and field swaps below act on this object's own instance
    // rather than the caller's.
    this.elementGraph = new ElementGraph( elementGraph );
    this.stepGraph = stepGraph;
    }

  public FlowInfo getFlowInfo()
    {
    return flowInfo;
    }

  @Override
  public Iterator<FlowStep> getStepIterator()
    {
    return stepGraph.getTopologicalIterator();
    }

  @Override
  public TapRole getTapRole( Tap tap )
    {
    // Sinks are checked before sources, so a tap listed in both is reported as a sink; a tap in
    // neither set, or where both sets are null, is intermediate.
    if( elementGraph.getSinks() != null && elementGraph.getSinks().contains( tap ) )
      return TapRole.sink;

    if( elementGraph.getSources() != null && elementGraph.getSources().contains( tap ) )
      return TapRole.source;

    return TapRole.intermediate;
    }

  @Override
  public Map<String, Object> getStepEdges()
    {
    // Keys are makeID of the source and target steps, and values are the Integer edges that
    // getStepEdgeSource and getStepEdgeTarget later cast back; a repeated key keeps the last edge.
    Map<String, Object> map = new LinkedHashMap<String, Object>();

    Iterator<FlowStep> iterator = getStepIterator();

    while( iterator.hasNext() )
      {
      FlowStep next = iterator.next();

      Set<Integer> edges = stepGraph.incomingEdgesOf( next );

      for( Integer edge : edges )
        map.put( makeID( stepGraph.getEdgeSource( edge ), next ), edge );
      }

    return map;
    }

  @Override
  public Iterator<FlowElement> getElementIterator()
    {
    // Passing true lets a rebuilt graph replace the field before the elements are collected.
    Iterator<FlowElement> iterator = getTopologicalIteratorRetry( elementGraph, true );

    return getAllFlowElements( iterator ).iterator();
    }

  /**
   * For each vertex in topological order, its chain of enclosing pipes is inserted before it. The
   * LinkedHashSet keeps only the first insertion, so a parent shared by several pipes appears
   * once, at its earliest position, and Extent marker vertices are dropped.
   */
  private Set<FlowElement> getAllFlowElements( Iterator<FlowElement> iterator )
    {
    Set<FlowElement> ordered = new LinkedHashSet<FlowElement>();

    while( iterator.hasNext() )
      {
      FlowElement next = iterator.next();

      if( next instanceof ElementGraph.Extent )
        continue;

      addParents( ordered, next );

      ordered.add( next );
      }

    return ordered;
    }

  @Override
  public Set<FlowElement> addParents( Set<FlowElement> parents, FlowElement next )
    {
    if( !( next instanceof Pipe ) )
      return parents;

    // Recurses up the chain until a null parent, so for a pipe with parent Q whose own parent is
    // R, Q is added, then R.
    Pipe parent = CascadingUtil.getParentFor( (Pipe) next );

    if( parent == null )
      return parents;

    parents.add( parent );

    addParents( parents, parent );

    return parents;
    }


  @Override
  public List<Scope> getElementEdges()
    {
    List<Scope> list = new LinkedList<Scope>();

    // Extent vertices are not skipped here, so their edges are included; each edge is collected
    // once, at its target vertex.
    Iterator<FlowElement> iterator = getTopologicalIteratorRetry( elementGraph, true );

    while( iterator.hasNext() )
      list.addAll( elementGraph.incomingEdgesOf( iterator.next() ) );

    return list;
    }

  @Override
  public Map<Scope, SubAssembly> getOutgoingAssemblyEdges()
    {
    Map<Scope, SubAssembly> map = new LinkedHashMap<Scope, SubAssembly>();

    Iterator<FlowElement> iterator = getElementIterator();

    while( iterator.hasNext() )
      {
      FlowElement next = iterator.next();

      if( !( next instanceof SubAssembly ) )
        continue;

      SubAssembly subAssembly = (SubAssembly) next;
      // The assembly's tails field is read reflectively and flattened by unwind, so nested
      // assemblies contribute their inner tails; if the field is missing the result is an empty
      // array and the assembly adds nothing.
      Pipe[] tails = unwindSafe( ReflectUtil.<Pipe[]>returnInstanceFieldIfExists( subAssembly, "tails" ) );

      for( Pipe tail : tails ) // possibly more than one
        {
        // A tail that is not a vertex is walked back along its first previous pipe until a vertex
        // or the start of the chain is reached; for example, a tail T fed by vertex S ends at S.
        while( !elementGraph.containsVertex( tail ) && tail.getPrevious().length != 0 )
          tail = tail.getPrevious()[ 0 ];

        Set<Scope> outgoingEdges;

        if( elementGraph.containsVertex( tail ) )
          outgoingEdges = elementGraph.outgoingEdgesOf( tail );
        else
          outgoingEdges = elementGraph.outgoingEdgesOf( flowInfo.getSourceFor( tail.getName() ) );

        for( Scope currentScope : outgoingEdges )
          map.put( currentScope, subAssembly );
        }
      }

    return map;
    }

  @Override
  public Map<Scope, SubAssembly> getIncomingAssemblyEdges()
    {
    Map<Scope, SubAssembly> map = new LinkedHashMap<Scope, SubAssembly>();

    Iterator<FlowElement> iterator = getElementIterator();

    while( iterator.hasNext() )
      {
      FlowElement next = iterator.next();

      if( !( next instanceof SubAssembly ) )
        continue;

      SubAssembly subAssembly = (SubAssembly) next;
      // Same walk over the pipes feeding the assembly, read through the Safe accessor; the
      // outgoing edges of those feeding pipes are the edges that enter the assembly.
      Pipe[] previous = unwindSafe( ReflectUtil.<Pipe[]>returnInstanceFieldIfExistsSafe( subAssembly, "previous" ) );

      for( Pipe head : previous ) // possibly more than one
        {
        while( !elementGraph.containsVertex( head ) && head.getPrevious().length != 0 )
          head = head.getPrevious()[ 0 ];

        Set<Scope> outgoingEdges;

        if( elementGraph.containsVertex( head ) )
          outgoingEdges = elementGraph.outgoingEdgesOf( head );
        else
          outgoingEdges = elementGraph.outgoingEdgesOf( flowInfo.getSourceFor( head.getName() ) );

        for( Scope currentScope : outgoingEdges )
          map.put( currentScope, subAssembly );
        }
      }

    return map;
    }

  private Pipe[] unwindSafe( Pipe[] pipes )
    {
    // A null reflective result becomes an empty array, so the callers' loops run zero times.
    if( pipes == null )
      return new Pipe[ 0 ];

    return SubAssembly.unwind( pipes );
    }

  @Override
  public FlowStep getStepEdgeSource( Object stepEdge )
    {
    // Step edges are the Integer objects handed out by getStepEdges; any other type fails the cast
    // with ClassCastException.
    return stepGraph.getEdgeSource( (Integer) stepEdge );
    }

  @Override
  public FlowStep getStepEdgeTarget( Object stepEdge )
    {
    return stepGraph.getEdgeTarget( (Integer) stepEdge );
    }

  @Override
  public Map<String, Tap> getCheckpointsMap()
    {
    return elementGraph.getCheckpointsMap();
    }

  @Override
  public TapInfo getTapInfo( Tap tap )
    {
    return getFlowInfo().getTapInfo( tap );
    }


  @Override
  public FlowElement getEdgeSource( Scope scope )
    {
    return elementGraph.getEdgeSource( scope );
    }

  @Override
  public FlowElement getEdgeTarget( Scope scope )
    {
    return elementGraph.getEdgeTarget( scope );
    }

  @Override
  public List<String> getStepID( FlowElement flowElement )
    {
    // Returns the multimap's list for the element, with one ID for each step whose graph contains
    // it.
    return getElementStepMap().get( flowElement );
    }

  private ArrayListMultimap<FlowElement, String> getElementStepMap()
    {
    if( map != null )
      return map;

    // Built once, so later changes to step graphs are not reflected.
    map = ArrayListMultimap.create();

    Set<FlowStep> set = stepGraph.vertexSet();

    for( FlowStep flowStep : set )
      {
      String id = flowStep.getID();

      // Each step's own graph is traversed without updating the field, because it is not the
      // flow-level graph; parent pipes are added just as in getElementIterator.
      Iterator<FlowElement> iterator = getElementIterator( ( (BaseFlowStep) flowStep ) );

      Set<FlowElement> elements = getAllFlowElements( iterator );

      for( FlowElement element : elements )
        map.put( element, id );
      }

    return map;
    }

  private Iterator<FlowElement> getElementIterator( BaseFlowStep flowStep )
    {
    SimpleDirectedGraph graph = flowStep.getGraph();

    return getTopologicalIteratorRetry( graph, false );
    }

  /**
   * Builds a topological iterator and, when jgrapht throws IllegalArgumentException, logs the
   * offending element, rebuilds the graph and tries again. Construction is attempted at most six
   * times: after failures one to five tryCount is 1 to 5 and the loop continues, and after the
   * sixth failure it is 6 and an empty iterator is returned.
   */
  private Iterator<FlowElement> getTopologicalIteratorRetry( SimpleDirectedGraph<FlowElement, Scope> graph, boolean updateField )
    {
    int tryCount = 0;

    SimpleDirectedGraph<FlowElement, Scope> current = graph;

    while( true )
      {
      try
        {
        return new TopologicalOrderIterator<FlowElement, Scope>( current );
        }
      catch( IllegalArgumentException exception )
        {
        findLogChangedElement( current );

        // may need to rehash here
        if( current instanceof ElementGraph )
          current = new ElementGraph( (ElementGraph) current );
        else
          {
          SimpleDirectedGraph<FlowElement, Scope> newGraph = new SimpleDirectedGraph<FlowElement, Scope>( Scope.class );

          Graphs.addGraph( newGraph, current );

          current = newGraph;
          }

        tryCount++;

        if( tryCount <= 5 )
          {
          DrivenLogger.LOG.debug( "rehashing element graph, retry {}", tryCount );
          continue;
          }

        return Collections.<FlowElement>emptySet().iterator();
        }
      finally
        {
        // Runs on every exit and every continue, so with updateField set the field always tracks
        // the latest ElementGraph copy, including the unchanged one on first-try success.
        if( updateField && ( current instanceof ElementGraph ) )
          elementGraph = (ElementGraph) current;
        }
      }
    }

  protected static void findLogChangedElement( SimpleDirectedGraph<FlowElement, Scope> current )
    {
    // The message is logged at info level with the element's trace.
    FlowElement badElement = findBadElement( current );

    String message = "element changed state affecting #equals/#hashCode results";

    if( badElement instanceof Tap )
      DrivenLogger.LOG.info( Util.formatTrace( (Tap) badElement, message ) );
    else
      DrivenLogger.LOG.info( Util.formatTrace( (Pipe) badElement, message ) );
    }

  /**
   * An element whose hashCode changed after insertion still shows up when the vertex set is
   * iterated but fails the hashed containsVertex lookup, so the first such element is returned;
   * null when every vertex is found.
   */
  protected static FlowElement findBadElement( SimpleDirectedGraph elementGraph )
    {
    Set<FlowElement> flowElements = elementGraph.vertexSet();

    for( FlowElement flowElement : flowElements )
      {
      if( !elementGraph.containsVertex( flowElement ) )
        return flowElement;
      }

    return null;
    }

  @Override
  public List<FlowElement> getPredecessors( FlowElement edgeTarget )
    {
    // Queries the current field, so the results reflect any rebuilt copy.
    return Graphs.predecessorListOf( elementGraph, edgeTarget );
    }

  @Override
  public List<FlowElement> getSuccessors( FlowElement edgeTarget )
    {
    return Graphs.successorListOf( elementGraph, edgeTarget );
    }

  @Override
  public boolean isAnonymousCheckpoint( Tap tap )
    {
    // An anonymous checkpoint is a temporary tap whose config DEFAULT mode holds the key
    // "cascading.checkpoint".
    if( !tap.isTemporary() )
      return false;

    if( !tap.hasConfigDef() )
      return false;

    ConfigDef configDef = tap.getConfigDef();

    // read the raw config field via reflection
    Map<ConfigDef.Mode, Map<String, String>> config = ReflectUtil.returnInstanceFieldIfExists( configDef, "config" );

    // A missing config field, or a missing DEFAULT entry, gives false instead of an exception.
    if( config == null )
      return false;

    Map<String, String> mode = config.get( ConfigDef.Mode.DEFAULT );

    if( mode == null )
      return false;

    return mode.containsKey( "cascading.checkpoint" );
    }

  @Override
  public boolean isUserCheckpoint( Tap tap )
    {
    // A user checkpoint is a non-temporary tap that appears among the pipe graph's checkpoint
    // taps; an empty checkpoint map returns false without searching.
    if( tap.isTemporary() )
      return false;

    if( getCheckpointsMap().isEmpty() )
      return false;

    return getCheckpointsMap().values().contains( tap );
    }
  }
