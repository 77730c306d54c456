/*
 * Groups schema field names into arrays that callers iterate over: five time fields, generic and
 * Hadoop-only statistics, and failure fields, plus document type labels. The static block derives
 * DURATIONS from TIME_NAMES.
 */
package driven.management.meta;

import driven.management.schema.ProcessSchema;
import driven.management.schema.StepSchema;

public class DocumentConstants
  {
  public static final String TYPE_INFO = "Info";
  public static final String TYPE_STATS = "Stats";
  public static final String TYPE_TAP = "tap";

  /**
   * The order matters, because DURATIONS pairs each name only with the names that follow it.
   */
  public static final String[] TIME_NAMES = new String[]{
    ProcessSchema.Process.pendingTime,
    ProcessSchema.Process.startTime,
    ProcessSchema.Process.submitTime,
    ProcessSchema.Process.runTime,
    ProcessSchema.Process.finishedTime
  };

  public static final String[] DIAGNOSTIC_STATS_NAMES = new String[]{
    ProcessSchema.Process.lastUpdateTime,
    ProcessSchema.Process.bytesRead,
    ProcessSchema.Process.bytesWritten,
    ProcessSchema.Process.tuplesRead,
    ProcessSchema.Process.tuplesWritten,
    ProcessSchema.Process.tuplesTrapped,
    ProcessSchema.Process.tuplesSpilled,
    StepSchema.Step.stepTuplesRead,
    StepSchema.Step.stepTuplesWritten
  };

  /**
   * Kept apart from DIAGNOSTIC_STATS_NAMES. These cover task-level figures such as peak memory and
   * mapper and reducer counts.
   */
  public static final String[] HADOOP_DIAGNOSTIC_STATS_NAMES = new String[]{
    StepSchema.Step.maxMemoryUsage,
    StepSchema.Step.maxExecTaskCount,
    StepSchema.Step.execTaskCountAverage,
    ProcessSchema.Process.countMappers,
    ProcessSchema.Process.countReducers,
    ProcessSchema.Process.taskRetryCount
  };

  public static final String[] FAILURE_NAMES = new String[]{
    ProcessSchema.Process.failedBranchName,
    ProcessSchema.Process.failedPipeLocation,
    ProcessSchema.Process.failedCause,
    ProcessSchema.Process.failedMethodLocation,
    ProcessSchema.Process.throwable
  };

  /**
   * Sized as n(n-1)/2 pairs, so five time names give 10 entries. This initializer runs before the
   * static block below, so the array exists when the block fills it.
   */
  public static final String[] DURATIONS = new String[TIME_NAMES.length * ( TIME_NAMES.length - 1 ) / 2];

  // every ordered pair of time names, joined as "earlier:later"
  static
    {
    // count runs from 0 to 9, one step per pair. Adding a time name changes both the size and the
    // loop together.
    int count = 0;

    for( int i = 0; i < TIME_NAMES.length; i++ )
      {
      for( int j = i + 1; j < TIME_NAMES.length; j++ )
        {
        // The earlier name always comes first. The first entry is the pendingTime field, a colon,
        // then the startTime field, and the last entry is runTime paired with finishedTime.
        String durationName = TIME_NAMES[ i ] + ":" + TIME_NAMES[ j ];
        DocumentConstants.DURATIONS[ count++ ] = durationName;
        }
      }
    }
  }
