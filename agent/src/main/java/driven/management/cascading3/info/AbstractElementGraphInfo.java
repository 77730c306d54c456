/*
 * Walks a planner ElementGraph and the FlowStepGraph on behalf of ElementGraphInfo, turning graph
 * structure into maps and lists of steps, edges, tap roles, checkpoints and SubAssembly
 * boundaries. Subclasses supply the element graph, the info object, the element and step iterators
 * and tap lookups by name, and these methods read only through those accessors, so results always
 * reflect whatever graph the subclass currently returns. Step edges come from the FlowStepGraph
 * passed to the constructor. SubAssembly edges are found by reading the assembly's own pipe fields
 * reflectively and tracing them back to vertices actually present in the planned graph.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.flow.planner.process.ProcessEdge;
import cascading.pipe.Pipe;
import cascading.pipe.SubAssembly;
import cascading.property.ConfigDef;
import cascading.tap.Tap;

import driven.common.util.ReflectUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.Info;
import driven.management.info.TapRole;
import driven.management.util.CascadingUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides a common set of functions for walking an ElementGraph and various collaborating
 * classes like the FlowStepGraph.
 *
 * @param <I>     the type of {@link Info} class
 * @param <Graph> the type of {@link ElementGraph}
 * @see driven.management.cascading.info.ElementGraphInfo
 * @see Info
 */
public abstract class AbstractElementGraphInfo<I extends Info, Graph extends ElementGraph> extends ElementGraphInfo
  {
  /** Internal FlowStepGraph - captured at construction. */
  FlowStepGraph flowStepGraph;

  /**
   * Null when the flow has no step graph, in which case getStepEdges yields an empty map.
   */
  public FlowStepGraph getFlowStepGraph()
    {
    return flowStepGraph;
    }

  /**
   * Method getGraph returns the internal ElementGraph instance.
   */
  public abstract <Graph extends ElementGraph> Graph getGraph();

  /**
   * Method getInfo returns the internal I instance.
   */
  public abstract <I extends Info> I getInfo();

  /**
   * Method getSource returns the Tap of the source with the given name
   *
   * @param name of type String
   * @return Tap
   */
  public abstract Tap getSource( String name );

  /**
   * Method getSink returns the Tap of the sink with the given name
   *
   * @param name of type String
   * @return Tap
   */
  public abstract Tap getSink( String name );

  public AbstractElementGraphInfo( FlowStepGraph flowStepGraph )
    {
    this.flowStepGraph = flowStepGraph;
    }

  @Override
  public Map<String, Object> getStepEdges()
    {
    // LinkedHashMap keeps edges in step-iteration order; two edges yielding the same makeID key
    // leave only the last one.
    Map<String, Object> map = new LinkedHashMap<String, Object>();

    Iterator<FlowStep> iterator = getStepIterator();

    while( iterator.hasNext() )
      {
      FlowStep step = iterator.next();

      // Checked inside the loop, so with no step graph every step is skipped and the result is
      // empty.
      if( getFlowStepGraph() == null )
        continue;

      Set<ProcessEdge> processEdges = getFlowStepGraph().incomingEdgesOf( step );

      for( ProcessEdge edge : processEdges )
        {
        FlowStep source = getFlowStepGraph().getEdgeSource( edge );

        // The key is built by makeID from the source step and the current target step, and the
        // value is the raw ProcessEdge, which getStepEdgeSource and getStepEdgeTarget later cast
        // back.
        map.put( makeID( source, step ), edge );
        }
      }

    return map;
    }

  @Override
  public FlowStep getStepEdgeSource( Object edge )
    {
    // The edge must be a ProcessEdge such as a value from getStepEdges; any other type fails the
    // cast.
    return (FlowStep) getFlowStepGraph().getEdgeSource( (ProcessEdge) edge );
    }

  @Override
  public FlowStep getStepEdgeTarget( Object edge )
    {
    return (FlowStep) getFlowStepGraph().getEdgeTarget( (ProcessEdge) edge );
    }

  @Override
  public TapRole getTapRole( Tap tap )
    {
    return getTapRole( getGraph(), tap );
    }

  /**
   * Method findBadElement searches for an element with invalid hash values.
   *
   * @param graph of type ElementGraph
   * @return FlowElement
   */
  protected FlowElement findBadElement( ElementGraph graph )
    {
    // An element whose hashCode changed after insertion still appears when iterating the vertex
    // set, but the hash-based containsVertex lookup no longer finds it, which is what this loop
    // detects; null means every vertex resolved.
    Set<FlowElement> vertexSet = graph.vertexSet();

    for( FlowElement element : vertexSet )
      {
      if( !graph.containsVertex( element ) )
        return element;
      }

    return null;
    }

  @Override
  public boolean isAnonymousCheckpoint( Tap tap )
    {
    // Only temporary taps can be anonymous checkpoints; a tap without a ConfigDef, without the
    // reflected private config field, or without DEFAULT-mode properties is treated as not one.
    if( !tap.isTemporary() )
      return false;

    if( !tap.hasConfigDef() )
      return false;

    ConfigDef configDef = tap.getConfigDef();

    // The ConfigDef's private config map is read reflectively, keyed by mode, so the presence of
    // the checkpoint property can be tested without resolving values.
    Map<ConfigDef.Mode, Map<String, String>> config = ReflectUtil.returnInstanceFieldIfExists( configDef, "config" );

    if( config == null )
      return false;

    Map<String, String> defaults = config.get( ConfigDef.Mode.DEFAULT );

    if( defaults == null )
      return false;

    return defaults.containsKey( "cascading.checkpoint" );
    }

  @Override
  public boolean isUserCheckpoint( Tap tap )
    {
    // User checkpoints are named, non-temporary taps registered in the subclass's checkpoint map;
    // a null or empty map means no tap qualifies.
    if( tap.isTemporary() )
      return false;

    if( getCheckpointsMap() == null )
      return false;

    if( getCheckpointsMap().values().isEmpty() )
      return false;

    return getCheckpointsMap().values().contains( tap );
    }

  public Pipe[] unwindSafe( Pipe[] pipes )
    {
    // A null array becomes an empty one so callers can loop without checking; otherwise nested
    // SubAssemblies are flattened by SubAssembly.unwind.
    if( pipes == null )
      return new Pipe[ 0 ];

    return SubAssembly.unwind( pipes );
    }

  @Override
  public Set<FlowElement> addParents( Set<FlowElement> list, FlowElement flowElement )
    {
    // Non-pipes have no assembly parents, so the set is returned unchanged.
    if( !( flowElement instanceof Pipe ) )
      return list;

    Pipe parent = CascadingUtil.getParentFor( (Pipe) flowElement );

    if( parent == null )
      return list;

    // Each parent is added before recursing, so the set gains the immediate parent first and then
    // its ancestors; recursion stops when CascadingUtil.getParentFor returns null, and duplicates
    // are absorbed by the set.
    list.add( parent );

    addParents( list, parent );

    return list;
    }

  public TapRole getTapRole( ElementGraph graph, Tap tap )
    {
    // The extent-masked view hides the head and tail extent vertices, so a tap fed only by the
    // head has in-degree 0 here.
    graph = ElementGraphs.asExtentMaskedSubGraph( graph );

    // In-degree is tested first, so a tap with no edges at all is reported as a source; a tap with
    // both incoming and outgoing edges is intermediate.
    if( graph.inDegreeOf( tap ) == 0 )
      return TapRole.source;
    else if( graph.outDegreeOf( tap ) == 0 )
      return TapRole.sink;
    else
      return TapRole.intermediate;
    }

  @Override
  public List<FlowElement> getPredecessors( FlowElement edgeTarget )
    {
    return getGraph().predecessorListOf( edgeTarget );
    }

  @Override
  public List<FlowElement> getSuccessors( FlowElement edgeTarget )
    {
    return getGraph().successorListOf( edgeTarget );
    }

  @Override
  public List<Scope> getElementEdges()
    {
    // A null graph yields an empty list rather than an exception.
    List<Scope> list = new LinkedList<Scope>();
    Graph graph = getGraph();

    if( graph == null )
      return list;

    // Topological order means edges are grouped by target, with each element's incoming edges
    // listed after those of every element before it.
    Iterator<FlowElement> iterator = ElementGraphs.getTopologicalIterator( getGraph() );

    while( iterator.hasNext() )
      {
      FlowElement element = iterator.next();

      list.addAll( getGraph().incomingEdgesOf( element ) );
      }

    return list;
    }


  @Override
  public FlowElement getEdgeSource( Scope scope )
    {
    return getGraph().getEdgeSource( scope );
    }


  @Override
  public FlowElement getEdgeTarget( Scope scope )
    {
    return getGraph().getEdgeTarget( scope );
    }

  @Override
  public Map<Scope, SubAssembly> getIncomingAssemblyEdges()
    {
    Map<Scope, SubAssembly> results = new LinkedHashMap<Scope, SubAssembly>();
    Iterator<FlowElement> iterator = getElementIterator();

    while( iterator.hasNext() )
      {
      FlowElement element = iterator.next();

      if( !( element instanceof SubAssembly ) )
        continue;

      SubAssembly pipe = (SubAssembly) element;

      // The assembly's private previous field holds the pipes feeding it; unwinding flattens
      // nested assemblies into their tail pipes.
      Pipe[] previousPipes = unwindSafe( ReflectUtil.returnInstanceFieldIfExistsSafe( pipe, "previous" ) );

      for( Pipe headPipe : previousPipes )
        {
        // Pipes inside an assembly may not be vertices of the planned graph, so this follows the
        // first previous pipe back until a vertex is found or a head pipe with no previous is
        // reached; for example Each(Every(head)) with only head planned ends at head.
        while( !getGraph().containsVertex( headPipe ) && headPipe.getPrevious().length != 0 ) // have to deconsolidate
          headPipe = headPipe.getPrevious()[ 0 ];

        Set<Scope> resources = Collections.emptySet();

        // If no pipe on the chain is in the graph, the pipe's name is tried as a source tap name,
        // and the tap's outgoing edges are used; otherwise the edge set stays empty and only a
        // debug line is logged.
        if( getGraph().containsVertex( headPipe ) )
          resources = getGraph().outgoingEdgesOf( headPipe );
        else
          {
          Tap source = getSource( headPipe.getName() );

          if( source != null && getGraph().containsVertex( source ) )
            resources = getGraph().outgoingEdgesOf( source );
          else
            DrivenLogger.LOG.debug( "unable to find incoming resource into: {} {}", headPipe.getName(), headPipe.getClass().getName() );
          }

        // Results are keyed by edge, so when several assemblies reach the same edge the last one
        // iterated wins.
        for( Scope resource : resources )
          results.put( resource, pipe );
        }
      }

    return results;
    }

  /**
   * Method getOutgoingAssemblyEdges returns the outgoing edges from the Rolled up, SubAssembly
   * leaves.
   *
   * @return a Map.Entry keyed by the resource, and the value being the subAssembly instance.
   */
  @Override
  public Map<Scope, SubAssembly> getOutgoingAssemblyEdges()
    {
    Map<Scope, SubAssembly> results = new LinkedHashMap<Scope, SubAssembly>();
    Iterator<FlowElement> iterator = getElementIterator();

    while( iterator.hasNext() )
      {
      FlowElement element = iterator.next();

      if( !( element instanceof SubAssembly ) )
        continue;

      SubAssembly pipe = (SubAssembly) element;

      // The private tails field holds the assembly's last pipes; unwinding flattens nested
      // assemblies before each tail is traced back to a planned vertex.
      Pipe[] tailPipes = unwindSafe( ReflectUtil.returnInstanceFieldIfExists( pipe, "tails" ) );

      for( Pipe tailPipe : tailPipes )
        {
        Set<Scope> resources = Collections.emptySet();

        while( !getGraph().containsVertex( tailPipe ) && tailPipe.getPrevious().length != 0 ) // have to deconsolidate
          tailPipe = tailPipe.getPrevious()[ 0 ];

        // A planned tail contributes its outgoing edges; otherwise a sink tap with the tail's name
        // contributes its incoming edges, since the edge into the sink is the one leaving the
        // assembly.
        if( getGraph().containsVertex( tailPipe ) )
          resources = getGraph().outgoingEdgesOf( tailPipe );
        else
          {
          Tap sink = getSink( tailPipe.getName() );

          if( sink != null && getGraph().containsVertex( sink ) )
            resources = getGraph().incomingEdgesOf( sink );
          else
            DrivenLogger.LOG.debug( "unable to find outgoing resource into: {} {}", tailPipe.getName(), tailPipe.getClass().getName() );
          }

        for( Scope resource : resources )
          results.put( resource, pipe );
        }
      }

    return results;
    }
  }
