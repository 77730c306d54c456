package driven.management.meta;

import driven.DrivenException;
import driven.extension.common.collect.Multimaps;
import driven.extension.common.collect.TreeMultimap;
import driven.management.scope.AppMeta;
import driven.management.scope.CascadeMeta;
import driven.management.scope.FlowMeta;
import driven.management.scope.NodeMeta;
import driven.management.scope.SliceMeta;
import driven.management.scope.StepMeta;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Driven Process types
 */
public enum ProcessType
  {
    /** Cluster level for grouping apps */
    cluster,
    /** DrivenApplication level for grouping cascades and flows */
    app,
    /** Cascade level for grouping flows */
    cascade,
    /** Flow level for grouping steps */
    flow,
    /** Step level for grouping nodes */
    step,
    /** Node level for tasks */
    node,
    /** Slice level, with Hadoop task attempts as example */
    slice(SliceKind.class),

      /** Undefined */
      undefined;

  /**
   * Only app, cascade, flow, step, node and slice have meta classes; cluster and undefined throw.
   */
  public static MetaBase getScopeMeta( ProcessType type )
    {
    if( type == null )
      throw new DrivenException( "Null ProcessType not allowed" );

    switch( type )
      {
      case app:
        return new AppMeta();

      case flow:
        return new FlowMeta();

      case step:
        return new StepMeta();

      case node:
        return new NodeMeta();

      case slice:
        return new SliceMeta();

      case cascade:
        return new CascadeMeta();

      default:
        // Reports the enum class name, not the constant.
        throw new DrivenException( "Unknown or unsupported meta type: " + type.getClass().getSimpleName() );
      }
    }

  /**
   * Maps are sorted by declaration order, which getChild and getParent rely on.
   */
  final static TreeMultimap<ProcessType, ProcessType> parentChild = TreeMultimap.create();
  final static TreeMultimap<ProcessType, ProcessType> childParent = TreeMultimap.create();
  final static Map<String, ProcessType> levelsToTypes = new HashMap<String, ProcessType>();

  static
    {
    parentChild.put( cluster, app );

    // App has two children, cascade and flow; flow has two parents, app and cascade.
    parentChild.putAll( app, Arrays.asList( cascade, flow ) );

    parentChild.put( cascade, flow );

    parentChild.put( flow, step );
    parentChild.put( step, node );

    parentChild.put( node, slice );

    Multimaps.invertFrom( parentChild, childParent );

    for( ProcessType processType : values() )
      levelsToTypes.put( processType.name(), processType );

    // Aliases so legacy level names resolve; unknown levels return null.
    levelsToTypes.put( "uow", flow );
    levelsToTypes.put( "composite", cascade );
    }

  Class<? extends Enum> kinds;

  ProcessType()
    {
    }

  ProcessType( Class<? extends Enum> kinds )
    {
    this.kinds = kinds;
    }

  /**
   * Method isChild returns true if the given type is a child event to this event.
   *
   * @param type of the child ProcessType
   * @return boolean if parent is true
   */
  public boolean isChild( ProcessType type )
    {
    return parentChild.get( this ).contains( type );
    }

  /** Method getChild returns the child ProcessType if any. */
  public ProcessType getChild()
    {
    if( parentChild.get( this ).isEmpty() )
      return null;

    // For app this is flow, the later-declared child.
    return parentChild.get( this ).last();
    }

  /** Method getParent returns the parent ProcessType if any. The parent will always have the shallowest depth in the hierarchy. */
  public ProcessType getParent()
    {
    if( childParent.get( this ).isEmpty() )
      return null;

    // For flow this is app, the earlier-declared parent.
    return childParent.get( this ).first();
    }

  /** Method hasKinds returns true if this ProcessType has kinds. */
  public boolean hasKinds()
    {
    return kinds != null;
    }

  /** Method kinds returns the set of kinds available for this ProcessType. */
  public Set<? extends Enum> kinds()
    {
    if( kinds == null )
      return Collections.emptySet();

    return EnumSet.allOf( kinds );
    }

  /**
   * Case-insensitive; null or no match gives undefined rather than null.
   */
  public static ProcessType fromString( String text )
    {
    if( text == null )
      return undefined;

    for( ProcessType process : values() )
      {
      if( text.equalsIgnoreCase( process.name() ) )
        return process;
      }

    return undefined;
    }

  public static ProcessType fromProcessLevel( String processLevel )
    {

    return levelsToTypes.get( processLevel );
    }
  }
