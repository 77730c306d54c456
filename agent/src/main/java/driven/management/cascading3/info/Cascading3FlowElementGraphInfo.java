package driven.management.cascading3.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.graph.Extent;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.tap.Tap;
import cascading.util.TraceUtil;

import driven.common.util.logging.DrivenLogger;
import driven.extension.common.collect.ArrayListMultimap;
import driven.management.cascading.info.TapInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binds the shared element-graph walking to a whole flow, reading the FlowElementGraph and
 * FlowStepGraph from a Cascading3FlowInfo once at construction. Element iteration and element
 * edges go through a topological iterator that, when elements have changed their hash after
 * insertion, copies the graph to rehash it and keeps that copy as the graph used by later calls.
 * getStepID builds, on its first call, a map from every element to the IDs of the steps containing
 * it, then serves all later calls from that cache.
 */
public class Cascading3FlowElementGraphInfo extends AbstractElementGraphInfo<Cascading3FlowInfo, FlowElementGraph>
  {
  private Cascading3FlowInfo flowInfo;
  private FlowElementGraph flowElementGraph;

  /**
   * Lazily filled by the first getStepID call and never rebuilt, so later graph changes are not
   * reflected.
   */
  private ArrayListMultimap<FlowElement, String> elementStepMap;

  public Cascading3FlowElementGraphInfo( Cascading3FlowInfo flowInfo )
    {
    // The step graph is taken from the flow info before the fields are set, and may be null.
    super( flowInfo.getStepGraph() );
    this.flowInfo = flowInfo;
    this.flowElementGraph = flowInfo.getPipeGraph();
    }

  @Override
  public FlowElementGraph getGraph()
    {
    return flowElementGraph;
    }

  @Override
  public Cascading3FlowInfo getInfo()
    {
    return flowInfo;
    }

  @Override
  public Map<String, Tap> getCheckpointsMap()
    {
    return getGraph().getCheckpointsMap();
    }

  @Override
  public TapInfo getTapInfo( Tap tap )
    {
    return getInfo().getTapInfo( tap );
    }

  @Override
  public Iterator<FlowStep> getStepIterator()
    {
    return getFlowStepGraph().getTopologicalIterator();
    }

  @Override
  public Tap getSource( String name )
    {
    return getInfo().getSourceFor( name );
    }

  @Override
  public Tap getSink( String name )
    {
    return getInfo().getSinkFor( name );
    }

  @Override
  public Iterator<FlowElement> getElementIterator()
    {
    // Passing true lets a rehashed copy replace the stored flow graph.
    Iterator<FlowElement> iterator = getTopologicalIteratorRetry( getGraph(), true );

    return getAllFlowElements( iterator ).iterator();

    }

  /**
   * Method getAllFlowElements return all nested elements
   *
   * @param iterator of type Iterator
   */
  private Set<FlowElement> getAllFlowElements( Iterator<FlowElement> iterator )
    {
    Set<FlowElement> ordered = new LinkedHashSet<FlowElement>();

    while( iterator.hasNext() )
      {
      FlowElement element = iterator.next();

      // Extent vertices are the planner's head and tail markers, not user elements, so they are
      // left out.
      if( element instanceof Extent )
        continue;

      // Parents go in before the element, so each element's enclosing assemblies precede it in
      // iteration order; the LinkedHashSet keeps first-seen positions when an assembly encloses
      // several elements.
      addParents( ordered, element );

      ordered.add( element );
      }

    return ordered;
    }

  @Override
  public List<Scope> getElementEdges()
    {
    List<Scope> list = new LinkedList<Scope>();

    // Unlike the inherited version this has no null check on the graph, and uses the retrying
    // iterator, so extent vertices' incoming edges are included too.
    Iterator<FlowElement> iterator = getTopologicalIteratorRetry( getGraph(), true );

    while( iterator.hasNext() )
      {
      FlowElement element = iterator.next();

      list.addAll( getGraph().incomingEdgesOf( element ) );
      }

    return list;
    }

  @Override
  public List<String> getStepID( FlowElement element )
    {
    if( elementStepMap == null )
      {
      elementStepMap = ArrayListMultimap.create();

      Set<FlowStep> steps = getFlowStepGraph().vertexSet();

      for( FlowStep aStep : steps )
        {
        String id = aStep.getID();

        // Each step's own element graph is walked with its assembly parents included, so a
        // SubAssembly maps to every step that runs any of its pipes.
        Set<FlowElement> flowElements = getAllFlowElements( getElementIterator( (BaseFlowStep) aStep ) );

        for( FlowElement flowElement : flowElements )
          elementStepMap.put( flowElement, id );
        }
      }

    return elementStepMap.get( element );
    }

  private Iterator<FlowElement> getElementIterator( BaseFlowStep step )
    {
    ElementGraph elementGraph = step.getElementGraph();

    // False keeps a rehashed copy of a step graph from replacing the stored flow graph.
    return getTopologicalIteratorRetry( elementGraph, false );
    }

  /**
   * Method getTopologicalIteratorRetry attempts to return a valid iterator, given the Graph.
   * <p/>
   * A FlowElement can change its #equals/#hashCode results after being added to the Graph, which
   * results in an IllegalArgumentException. In that case the graph is copied to rehash its elements and
   * the iterator is requested again, up to five retries, after which an empty iterator is returned.
   *
   * @param graph       the graph to iterate
   * @param reportError when true, a FlowElementGraph in use is stored as the current graph
   * @return an Iterator over the graph elements
   */
  private Iterator<FlowElement> getTopologicalIteratorRetry( ElementGraph graph, boolean reportError )
    {
    int count = 0;

    while( true )
      {
      try
        {
        Iterator<FlowElement> iterator = ElementGraphs.getTopologicalIterator( graph );

        return iterator;
        }
      catch( IllegalArgumentException exception )
        {
        if( DrivenLogger.LOG.isInfoEnabled() )
          {
          FlowElement badElement = findBadElement( graph );

          DrivenLogger.LOG.info( TraceUtil.formatTrace( badElement, "element changed state affecting #equals/#hashCode results" ) );
          }

        // The copy rebuilds the vertex set with current hash values, so the next topological
        // iteration can succeed.
        graph = graph.copyElementGraph();
        }
      finally
        {
        // Runs on success and on failure alike, so the stored flow graph always ends up as the
        // graph last iterated or copied.
        if( reportError && graph instanceof FlowElementGraph )
          flowElementGraph = (FlowElementGraph) graph;
        }

      // The counter starts at 0 and is checked after each failure, giving one initial attempt plus
      // five retries; a sixth failure returns an empty iterator instead of throwing.
      if( count++ < 5 )
        {
        DrivenLogger.LOG.debug( "rehashing element graph, retry {}", count );
        continue;
        }

      return Collections.<FlowElement>emptySet().iterator();
      }
    }
  }
