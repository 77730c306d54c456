package driven.management.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import cascading.flow.FlowElement;
import cascading.pipe.Pipe;
import cascading.stats.CascadingStats;
import cascading.tap.Tap;
import driven.common.util.IDUtil;
import driven.common.util.ReflectUtil;

/**
 * Ids, parents and times read off Cascading objects.
 */
public class CascadingUtil
  {
  /**
   * Weak keys let an element's id go with the element. WeakHashMap matches keys by equals, so
   * equal elements share one id.
   */
  private static final Map<FlowElement, String> elementIDs = Collections.synchronizedMap( new WeakHashMap<FlowElement, String>() );

  /**
   * A tap's id is its Tap.id, so graph edges name taps as their documents do; any other element
   * gets an id of its own, kept for as long as the element lives.
   */
  public static String getIDFor( FlowElement flowElement )
    {
    if( flowElement instanceof Tap )
      return Tap.id( (Tap) flowElement );

    // Locking the map itself makes lookup and insert one step, so two threads cannot give one
    // element two ids.
    synchronized( elementIDs )
      {
      String id = elementIDs.get( flowElement );

      if( id == null )
        {
        id = IDUtil.createUniqueID();
        elementIDs.put( flowElement, id );
        }

      return id;
      }
    }

  /**
   * The sub-assembly the pipe belongs to, or null.
   */
  public static Pipe getParentFor( Pipe pipe )
    {
    return ReflectUtil.returnInstanceFieldIfExistsSafe( pipe, "parent" );
    }

  /**
   * The time the stats entered their current status, 0 when there is none.
   */
  public static long findCurrentStatusTime( CascadingStats stats )
    {
    CascadingStats.Status status = stats.getStatus();

    if( status == null )
      return 0;

    switch( status )
      {
      case PENDING:
        return stats.getPendingTime();
      case STARTED:
        return stats.getStartTime();
      case SUBMITTED:
        return stats.getSubmitTime();
      case RUNNING:
        return stats.getRunTime();
      // Every other status, including SKIPPED, reads the finished time.
      default:
        return stats.getFinishedTime();
      }
    }
  }
