package driven.management.meta;

import driven.common.util.ReflectUtil;
import driven.extension.common.collect.ArrayTable;
import driven.extension.common.collect.Multimaps;
import driven.extension.common.collect.Table;
import driven.extension.common.collect.TreeMultimap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Enum GraphType identifies a specific type of graph, representing a specific flow or non-flow user or planner defined type. */
public enum GraphType
  {
    /** Grouped status or operation types. */
    cluster,
    /** Driven App defined wrapping static object, all process objects are scoped by an App, non-process objects are often scoped by an App. */
    app,
    /** Cascade defined logical units of work. */
    cascade,
    /** Flow defined logical units of work. */
    flow,
    /** Step defined logical units of work. */
    step,
    /** Node defined GraphType. */
    node,
    /** SubAssembly flow defined logical units. */
    assembly,
    /** Planner split element logical unit. */
    element,
    /** Pipe static object resource. */
    pipe,
    /** Tap static object resource. */
    tap;

  /**
   * Shared empty array, also used as the toArray type token.
   */
  final static GraphType[] EMPTY = {};

  final static TreeMultimap<GraphType, GraphType> parentChild = TreeMultimap.create();
  final static TreeMultimap<GraphType, GraphType> childParent = TreeMultimap.create();
  /**
   * Table over all type pairs; unset pairs return null from getEdgeType.
   */
  final static Table<GraphType, GraphType, GraphType> edges = ArrayTable.create( Arrays.asList( values() ), Arrays.asList( values() ) );

  final static Map<Class, GraphType> typeMap = new LinkedHashMap<Class, GraphType>();

  /**
   * Edges are stored in both directions, so getEdgeType is symmetric.
   */
  static
    {
    parentChild.put( assembly, pipe );
    parentChild.putAll( element, Arrays.asList( pipe, tap ) );

    Multimaps.invertFrom( parentChild, childParent );

    addEdge( assembly, pipe, assembly );
    addEdge( assembly, tap, assembly );
    addEdge( tap, pipe, element );

    // optional types are skipped when they cannot be loaded from the classpath
    put( "cascading.cascade.Cascade", cascade, false );
    put( "cascading.flow.Flow", flow, false );
    put( "cascading.flow.FlowStep", step, false );
    put( "cascading.flow.FlowNode", node, true );
    put( "cascading.tap.Tap", tap, false );
    put( "cascading.pipe.SubAssembly", assembly, false );
    put( "cascading.pipe.Pipe", pipe, false );
    put( "driven.model.ModelOperation", pipe, true );
    put( "driven.model.ModelResource", tap, true );
    // Insertion order matters: getType returns the first assignable class, so more general classes
    // later would never shadow specific ones listed first.
    put( "cascading.flow.planner.graph.Extent", pipe, true );
    }

  private static void put( String type, GraphType graphType, boolean optional )
    {
    if( optional && !ReflectUtil.canLoad( type ) )
      return;

    Class typeClass = ReflectUtil.loadClass( type );

    if( typeClass != null )
      typeMap.put( typeClass, graphType );
    }

  private static void addEdge( GraphType source, GraphType target, GraphType type )
    {
    edges.put( source, target, type );
    edges.put( target, source, type );
    }

  /**
   * Method getEdgeType is used for obtaining the GraphType that joins the two given source and target event types together.
   *
   * @param source of GraphType
   * @param target of GraphType
   * @return GraphType
   */
  public static GraphType getEdgeType( GraphType source, GraphType target )
    {
    if( source == target ) // loosely allow replace of self
      return source;

    return edges.get( source, target ); // look up in edge type second
    }

  /**
   * Method isChild returns true if the given type is a child event to this event.
   *
   * @param type of the child GraphType
   * @return boolean if parent is true
   */
  public boolean isChild( GraphType type )
    {
    return parentChild.get( this ).contains( type );
    }

  /** Method getChildren returns the list of child types, if any. */
  public GraphType[] getChildren()
    {
    if( parentChild.get( this ).isEmpty() )
      return EMPTY;

    return parentChild.get( this ).toArray( EMPTY );
    }

  /** Method getParents returns the list of parent types, if any. */
  public GraphType[] getParents()
    {
    if( childParent.get( this ).isEmpty() )
      return EMPTY;

    return childParent.get( this ).toArray( EMPTY );
    }

  /**
   * Method is returns true if this GraphType equals the given inputType or has it as a child.
   *
   * @param inputType of GraphType
   * @return boolean
   */
  public boolean is( GraphType inputType )
    {
    return this == inputType || isChild( inputType );
    }

  /**
   * Returns null when the object matches no registered type. A null object throws.
   */
  public static GraphType getType( Object object )
    {
    for( Map.Entry<Class, GraphType> entry : typeMap.entrySet() )
      {
      if( entry.getKey().isAssignableFrom( object.getClass() ) )
        return entry.getValue();
      }

    return null;
    }
  }
