/*
 * Serializes one Hadoop slice (a single map or reduce task) to a JSON object, and derives a
 * DiagnosticStats for it that the step serializer also reuses. serialize writes the identity and
 * state fields, five timestamps, one object per attempt, the status, the diagnostic stats, every
 * counter group and the trace, and adds parsed failure fields when diagnostics exist.
 * makeDiagnosticStats is static so other serializers can call it with or without counters they
 * already hold. Counters are read from the slice while holding the slice's monitor, and a missing
 * group or counter reads as zero.
 */
package driven.management.cascading2.json.stats.hadoop;

import cascading.flow.SliceCounters;
import cascading.flow.hadoop.HadoopCoGroupClosure;
import cascading.stats.CascadingStats;
import cascading.stats.hadoop.HadoopSliceStats;

import driven.common.util.ExceptionTraceUtil;
import driven.common.util.StringUtil;
import driven.common.util.URLUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.meta.ProcessType;
import driven.management.protocol.ProtocolConfig;
import static driven.management.schema.ProcessSchema.Process;
import static driven.management.schema.SliceSchema.Slice;

import java.io.IOException;
import java.util.Map;

public class HadoopFlowSliceStatsSerializer extends StatsSerializer<HadoopSliceStats>
  {
  @Override
  public Class<HadoopSliceStats> handledType()
    {
    return HadoopSliceStats.class;
    }

  /**
   * Looks up an enum counter using the enum's declaring class name as the group and the constant's
   * name as the counter name, so SliceCounters.Tuples_Read is read from group
   * "cascading.flow.SliceCounters".
   */
  private static long getCounterValue( Map<String, Map<String, Long>> counters, Enum counter )
    {
    return getCounterValue( counters, counter.getDeclaringClass().getName(), counter.name() );
    }

  /**
   * An absent group or an absent counter both yield 0, so callers cannot tell a missing counter
   * from a zero one; the outer map itself must not be null.
   */
  private static long getCounterValue( Map<String, Map<String, Long>> counters, String group, String name )
    {
    Map<String, Long> counterGroup = counters.get( group );

    if( counterGroup == null )
      return 0;

    Long val = counterGroup.get( name );

    if( val == null )
      return 0;

    return val;
    }

  /**
   * A slice counts as exactly one task, and any kind other than MAPPER is counted as a reducer.
   * countersIn may be null, in which case the counters are fetched from sliceStats.
   */
  public static DiagnosticStats makeDiagnosticStats( ProtocolConfig protocolConfig, HadoopSliceStats sliceStats, Map<String, Map<String, Long>> countersIn )
    {
    DiagnosticStats stats = new DiagnosticStats();

    if( sliceStats.getKind() == HadoopSliceStats.Kind.MAPPER )
      {
      stats.countMappers = 1L;
      stats.countReducers = 0L;
      }
    else
      {
      stats.countMappers = 0L;
      stats.countReducers = 1L;
      }

    // When the protocol wants only state changes and the slice has no finish time yet, only the
    // mapper and reducer counts are filled in and every other metric is left unset.
    if( protocolConfig.isSliceStateChangeOnly() && sliceStats.getFinishTime() == 0 )
      return stats;

    Map<String, Map<String, Long>> counters = countersIn;
    if( countersIn == null )
      {
      // Protect against concurrent access
      synchronized( sliceStats )
        {
        counters = sliceStats.getCounters();
        }
      }

    stats.tuplesRead = getCounterValue( counters, SliceCounters.Tuples_Read );
    stats.tuplesWritten = getCounterValue( counters, SliceCounters.Tuples_Written );
    // Trapped tuples are left null at slice level; HadoopStepStatsSerializer sets this field from
    // the step's own counters.
    stats.tuplesTrapped = null;
    stats.tuplesSpilled = getCounterValue( counters, HadoopCoGroupClosure.Spill.Num_Tuples_Spilled );

    int sliceFailures = 0;
    // Retries are the number of attempts with status FAILED, so attempts FAILED, FAILED,
    // SUCCESSFUL give a count of 2.
    for( HadoopSliceStats.HadoopAttempt event : sliceStats.getAttempts().values() )
      {
      if( event.getStatusFor() == CascadingStats.Status.FAILED )
        sliceFailures++;
      }

    stats.taskRetryCount = (long) sliceFailures;

    long totalBytesRead = 0;
    long totalBytesWritten = 0;

    // The "FileSystemCounters" group is tried first and the enum-class group only as a fallback;
    // when neither exists, both byte totals stay 0.
    Map<String, Long> fileSystemCounters = counters.get( "FileSystemCounters" );
    if( fileSystemCounters == null )
      fileSystemCounters = counters.get( "org.apache.hadoop.mapreduce.FileSystemCounter" );
    if( fileSystemCounters != null )
      {
      // Every key is summed by its suffix, so HDFS_BYTES_READ 100 plus FILE_BYTES_READ 20 gives
      // bytesRead 120; keys ending in neither suffix are ignored.
      for( Map.Entry<String, Long> entry : fileSystemCounters.entrySet() )
        {
        if( entry.getKey().endsWith( "BYTES_READ" ) )
          totalBytesRead += entry.getValue();
        else if( entry.getKey().endsWith( "BYTES_WRITTEN" ) )
          totalBytesWritten += entry.getValue();
        }
      }

    stats.bytesRead = totalBytesRead;
    stats.bytesWritten = totalBytesWritten;

    // Memory is read only from the old-API task counter group; if that group is absent the value
    // is 0.
    stats.maxMemoryUsage = getCounterValue( counters, "org.apache.hadoop.mapred.Task$Counter", "COMMITTED_HEAP_BYTES" );

    // cpu time lives in a different counter group depending on the hadoop api in use
    if( counters.containsKey( "org.apache.hadoop.mapreduce.TaskCounter" ) )
      stats.cpuTime = getCounterValue( counters, "org.apache.hadoop.mapreduce.TaskCounter", "CPU_MILLISECONDS" );
    else
      stats.cpuTime = getCounterValue( counters, "org.apache.hadoop.mapred.Task$Counter", "CPU_MILLISECONDS" );

    // A finished slice uses finish minus start, while an unfinished one is measured against the
    // current clock and grows between calls; for example, start 1000, finish 0 and clock 5000 give
    // 4000.
    stats.totalSliceRunTime = (( sliceStats.getFinishTime() > 0 ) ? sliceStats.getFinishTime() : System.currentTimeMillis() ) - sliceStats.getStartTime();

    stats.putCounters( counters );
    return stats;
    }

  @Override
  public void serialize( HadoopSliceStats sliceStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException
    {
    jsonGenerator.writeStartObject();

    // The slice ID goes both to the header and to Process.id, while the task ID serves as both the
    // process name and Slice.taskID.
    addHeader( sliceStats.getID(), jsonGenerator );

    jsonGenerator.writeStringField( Process.type, ProcessType.slice.toString() );

    jsonGenerator.writeStringField( Process.id, sliceStats.getID() );
    jsonGenerator.writeStringField( Process.name, sliceStats.getTaskID() );

    jsonGenerator.writeStringField( Slice.kind, sliceStats.getKind().toString() );
    jsonGenerator.writeStringField( Slice.taskID, sliceStats.getTaskID() );
    jsonGenerator.writeStringField( Slice.jobID, sliceStats.getJobID().toString() );

    jsonGenerator.writeNumberField( Slice.progress, sliceStats.getProgress() );
    jsonGenerator.writeStringField( Slice.state, sliceStats.getState() );
    // Finished is derived only from a non-zero finish time, not from the status.
    jsonGenerator.writeBooleanField( Process.finished, sliceStats.getFinishTime() != 0l );

    // The start time fills the first four of the five slots and the finish time the last; the step
    // serializer fills the same slots with pending, start, submit, run and finished times.
    Long[] times = new Long[]{ sliceStats.getStartTime(), sliceStats.getStartTime(), sliceStats.getStartTime(), sliceStats.getStartTime(), sliceStats.getFinishTime() };

    writeDurations( jsonGenerator, times );

    boolean failed = false;

    jsonGenerator.writeArrayFieldStart( Slice.attempts );
    for( HadoopSliceStats.HadoopAttempt event : sliceStats.getAttempts().values() )
      {
      CascadingStats.Status statusFor = event.getStatusFor();

      if( !failed && statusFor == CascadingStats.Status.FAILED )
        failed = true;

      jsonGenerator.writeStartObject();
      jsonGenerator.writeNumberField( Slice.attemptsType.attemptID, event.getEventId() );
      jsonGenerator.writeNumberField( Slice.attemptsType.duration, event.getTaskRunTime() );
      jsonGenerator.writeStringField( Slice.attemptsType.status, statusFor.toString() );
      jsonGenerator.writeStringField( Slice.attemptsType.taskStatus, event.getTaskStatus() );

      // The tracker address gets an http scheme added when it has none, both for the written URL
      // and for the hostname parse; the hostname field is omitted when none can be parsed.
      String statusURL = URLUtil.fixMissingHttpProtocol( event.getTaskTrackerHttp() );
      jsonGenerator.writeStringField( Slice.attemptsType.trackerURL, statusURL );

      String hostname = URLUtil.parseHostname( statusURL );
      if( !StringUtil.isEmpty( hostname ) )
        jsonGenerator.writeStringField( Slice.attemptsType.processHostname, hostname );

      jsonGenerator.writeEndObject();
      }

    jsonGenerator.writeEndArray();

    jsonGenerator.writeStringField( Process.status, sliceStats.getStatus().toString() );

    Map<String, Map<String, Long>> counters;
    // The counters are taken once, under the slice's monitor, and the same map feeds both the
    // diagnostic stats and the counters section, so the two agree.
    synchronized( sliceStats )
      {
      counters = sliceStats.getCounters();
      }

    // Passing the non-null map means makeDiagnosticStats does not fetch the counters again.
    HadoopFlowSliceStatsSerializer.makeDiagnosticStats( getProtocolConfig(), sliceStats, counters ).finalizeAndWriteToJson( jsonGenerator, false );

    writeCounters( counters, jsonGenerator );

    // The trace array is always written, and stays empty when the slice has no diagnostics.
    jsonGenerator.writeArrayFieldStart( Process.trace );
    String[] diagnostics = sliceStats.getDiagnostics();
    if( diagnostics != null )
      {
      for( String element : diagnostics )
        jsonGenerator.writeString( element );
      }
    jsonGenerator.writeEndArray();

    // The last diagnostics entry is treated as the failure trace, and the first four elements of
    // its parsed form become the failure fields, so the parse must return at least four entries.
    if( diagnostics != null && diagnostics.length != 0 )
      {
      String trace = diagnostics[ diagnostics.length - 1 ];
      String[] parsed = ExceptionTraceUtil.parse( trace );

      jsonGenerator.writeStringField( Process.failedBranchName, parsed[ 0 ] );
      jsonGenerator.writeStringField( Process.failedPipeLocation, parsed[ 1 ] );
      jsonGenerator.writeStringField( Process.failedCause, parsed[ 2 ] );
      jsonGenerator.writeStringField( Process.failedMethodLocation, parsed[ 3 ] );
      }

    jsonGenerator.writeEndObject();
    }

  private void writeCounters( Map<String, Map<String, Long>> counters, JsonGenerator jsonGenerator ) throws IOException
    {
    jsonGenerator.writeObjectFieldStart( Process.counters );
    // Dots in group names become colons, so "org.apache.hadoop.mapreduce.TaskCounter" is written
    // as "org:apache:hadoop:mapreduce:TaskCounter", and each group's map becomes a nested object.
    for( String group : counters.keySet() )
      jsonGenerator.writeObjectField( group.replace( '.', ':' ), counters.get( group ) );
    jsonGenerator.writeEndObject();
    }
  }
