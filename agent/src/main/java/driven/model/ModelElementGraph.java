/*
 * Element graph tagged with a process ID and a map of string descriptors, built empty, as a copy
 * of one graph, or as the union of several graphs. Copying from a ModelElementGraph carries over
 * its descriptors, and in the single-parent copy its process ID too. bindExtents then links the
 * head and tail extents to every source and sink vertex.
 */
package driven.model;

import cascading.flow.FlowElement;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.ElementDirectedGraph;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.graph.Extent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jgrapht.DirectedGraph;
import org.jgrapht.Graphs;

public class ModelElementGraph extends ElementDirectedGraph implements ModelGraph
  {
  String processID;
  /**
   * Each instance gets its own empty map, except the constructor that takes a map, which keeps the
   * caller's map itself.
   */
  Map<String, String> descriptors = new HashMap<String, String>();

  @SuppressWarnings("unused")
  public ModelElementGraph()
    {
    }

  public ModelElementGraph( String processID )
    {
    this.processID = processID;
    }

  @SuppressWarnings("unused")
  public ModelElementGraph( String processID, Map<String, String> descriptors )
    {
    this.processID = processID;
    this.descriptors = descriptors;
    }

  @SuppressWarnings("unused")
  public ModelElementGraph( String processID, ElementGraph parent )
    {
    super( parent );

    this.processID = processID;

    // Only a ModelElementGraph parent has descriptors to copy; any other parent leaves the map
    // empty.
    if( parent instanceof ModelElementGraph )
      descriptors.putAll( ( (ModelElementGraph) parent ).descriptors );
    }

  @SuppressWarnings("unused")
  public ModelElementGraph( Collection<ElementGraph> parents )
    {
    // Converts to an array and delegates to the varargs constructor, so the result has no process
    // ID and no descriptors.
    this( (ElementGraph[]) parents.toArray( new ElementGraph[ parents.size() ] ) );
    }

  public ModelElementGraph( ElementGraph... parents )
    {
    super( merge( parents ) );
    }

  @SuppressWarnings("unused")
  public ModelElementGraph( String processID, ElementGraph... parents )
    {
    super( merge( parents ) );

    this.processID = processID;

    // Descriptors merge in parent order, so on a shared key the later parent's value wins.
    for( ElementGraph parent : parents )
      {
      if( parent instanceof ModelElementGraph )
        descriptors.putAll( ( (ModelElementGraph) parent ).descriptors );
      }
    }

  /**
   * Starts from a new empty graph and adds every vertex and edge of each parent through its
   * directed view; a vertex present in several parents appears once.
   */
  private static ElementGraph merge( ElementGraph[] parents )
    {
    ElementGraph elementGraph = new ElementDirectedGraph();
    DirectedGraph<FlowElement, Scope> directed = ElementGraphs.directed( elementGraph );

    for( ElementGraph parent : parents )
      Graphs.addGraph( directed, ElementGraphs.directed( parent ) );

    return elementGraph;
    }

  @SuppressWarnings("unused")
  public ModelElementGraph( ElementGraph parent )
    {
    super( parent );

    if( parent instanceof ModelElementGraph )
      {
      processID = ( (ModelElementGraph) parent ).processID;
      descriptors.putAll( ( (ModelElementGraph) parent ).descriptors );
      }
    }

  @Override
  public String getProcessID()
    {
    return processID;
    }

  public Map<String, String> getDescriptors()
    {
    return descriptors;
    }

  @Override
  public ElementGraph copyElementGraph()
    {
    // Goes through the single-parent constructor, so the copy keeps the process ID and
    // descriptors.
    return new ModelElementGraph( this );
    }

  public ModelElementGraph bindExtents()
    {
    // Iterates a copy because adding head and tail links changes the vertex set during the loop.
    Set<FlowElement> vertexSet = vertexSetCopy();

    for( FlowElement flowElement : vertexSet )
      {
      // A vertex with no edges is both a source and a sink, so it gets linked to head and to tail;
      // a graph with no vertices gets neither and fails the checks below.
      if( inDegreeOf( flowElement ) == 0 )
        addHeadVertex( flowElement );

      if( outDegreeOf( flowElement ) == 0 )
        addTailVertex( flowElement );
      }

    if( !vertexSet().contains( Extent.head ) )
      throw new IllegalStateException( "did not bind head vertex to graph" );

    if( !vertexSet().contains( Extent.tail ) )
      throw new IllegalStateException( "did not bind tail vertex to graph" );

    return this;
    }
  }
