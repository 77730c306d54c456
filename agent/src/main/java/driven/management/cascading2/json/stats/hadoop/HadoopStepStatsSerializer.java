/*
 * Serializes one Hadoop step's stats to JSON: the header, the common step fields, then
 * Hadoop-specific fields. makeDiagnosticStats merges the per-slice stats from
 * HadoopFlowSliceStatsSerializer and, when given a QueueStatsAnalyzer, feeds it each started
 * slice's start time, finish time and memory. addHadoopStepStats then reads that analyzer for the
 * memory and concurrent-task figures, and corrects the run time and status using slice start
 * times.
 */
package driven.management.cascading2.json.stats.hadoop;

import cascading.flow.StepCounters;
import cascading.stats.CascadingStats;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;

import driven.common.util.ReflectUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.FlowStepStatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.json.stats.QueueStatsAnalyzer;
import driven.management.protocol.ProtocolConfig;
import static driven.management.schema.ProcessSchema.Process;
import static driven.management.schema.StepSchema.Step;

import java.io.IOException;

import org.apache.hadoop.mapred.Counters;

/**
 * Class HadoopStepStatsSerializer is a JSON generator that supports Hadoop step stat types.
 */
public class HadoopStepStatsSerializer extends FlowStepStatsSerializer<HadoopStepStats>
  {
  @Override
  public Class<HadoopStepStats> handledType()
    {
    return HadoopStepStats.class;
    }

  @Override
  public void serialize( HadoopStepStats stepStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException
    {
    jsonGenerator.writeStartObject();

    addHeader( stepStats.getID(), jsonGenerator );

    addStepStats( stepStats, jsonGenerator );

    addHadoopStepStats( stepStats, jsonGenerator );

    jsonGenerator.writeEndObject();
    }

  /**
   * queueStats is optional; when it is null, only the merged diagnostic stats are produced.
   */
  public static DiagnosticStats makeDiagnosticStats( ProtocolConfig protocolConfig, HadoopStepStats stepStats, QueueStatsAnalyzer queueStats )
    {
    DiagnosticStats finalStats = new DiagnosticStats();
    finalStats.setCollectiveDuration( stepStats.getCurrentDuration() );

    for( HadoopSliceStats sliceStats : stepStats.getTaskStats().values() )
      {
      DiagnosticStats stats = HadoopFlowSliceStatsSerializer.makeDiagnosticStats( protocolConfig, sliceStats, null );
      finalStats.addInto( stats );
      if( queueStats != null )
        {
        // Slices that have not started are left out of the queue analysis but still add to the
        // merged stats.
        if( sliceStats.getStartTime() != 0 )
          queueStats.addTaskStats( sliceStats.getStartTime(), sliceStats.getFinishTime(), stats.maxMemoryUsage );
        }
      }

    // the step's cached counters are only reachable through reflection
    Counters counters = (Counters) ReflectUtil.returnInstanceFieldIfExists( stepStats, "cachedCounters" );
    // Trapped tuples are set only when the field was found and holds a non-null value; otherwise
    // the field keeps its default.
    if( counters != null )
      finalStats.tuplesTrapped = counters.getCounter( StepCounters.Tuples_Trapped );

    return finalStats;
    }

  private void addHadoopStepStats( HadoopStepStats stepStats, JsonGenerator jsonGenerator ) throws IOException
    {
    long calcRunTime = stepStats.getRunTime();
    // The status is reported from this local copy, so the step object's own status is never
    // changed.
    CascadingStats.Status calcStatus = stepStats.getStatus();

    for( HadoopSliceStats sliceStats : stepStats.getTaskStats().values() )
      {
      // Any started slice moves an unset run time, or one after the slice's start, to the slice's
      // start, but never before the submit time. For example, with submit 500 and a slice starting
      // at 400, the run time becomes 500. A slice not yet started (start time 0) changes nothing.
      if( sliceStats.getStartTime() != 0 && ( calcRunTime == 0 || sliceStats.getStartTime() < calcRunTime ) )
        {
        calcRunTime = Math.max( sliceStats.getStartTime(), stepStats.getSubmitTime() );

        // We must manually determine when this step is running, not PENDING
        if( calcStatus == CascadingStats.Status.PENDING )
          calcStatus = CascadingStats.Status.RUNNING;
        }
      }

    jsonGenerator.writeBooleanField( Process.finished, stepStats.isFinished() );
    jsonGenerator.writeStringField( Process.status, calcStatus.toString() );

    // The computed run time goes in the fourth slot in place of the step's reported run time.
    Long[] times = new Long[]{ stepStats.getPendingTime(), stepStats.getStartTime(), stepStats.getSubmitTime(), calcRunTime, stepStats.getFinishedTime() };

    writeDurations( jsonGenerator, times );

    writeThrowable( jsonGenerator, Process.throwable, stepStats.getThrowable(), true );

    // A fresh analyzer is used on each call, and it must be filled by makeDiagnosticStats before
    // its getters are read below.
    QueueStatsAnalyzer queueStats = new QueueStatsAnalyzer();
    DiagnosticStats stepDiagnosticStats = makeDiagnosticStats( getProtocolConfig(), stepStats, queueStats );

    stepDiagnosticStats.finalizeAndWriteToJson( jsonGenerator, false );

    jsonGenerator.writeNumberField( Step.mapProgress, stepStats.getMapProgress() );
    jsonGenerator.writeNumberField( Step.reduceProgress, stepStats.getReduceProgress() );

    jsonGenerator.writeNumberField( Step.maxMemoryUsage, queueStats.getMaxMemoryUsage() );
    jsonGenerator.writeNumberField( Step.maxExecTaskCount, queueStats.getMaxExecTaskCount() );
    jsonGenerator.writeNumberField( Step.execTaskCountAverage, queueStats.getAvgTaskQueueCount() );

    // Tuple counts here come from the step's own counters, separate from the slice-summed counts
    // in the diagnostic stats.
    jsonGenerator.writeNumberField( Step.stepTuplesRead, stepStats.getCounterValue( StepCounters.Tuples_Read ) );
    jsonGenerator.writeNumberField( Step.stepTuplesWritten, stepStats.getCounterValue( StepCounters.Tuples_Written ) );
    }

  }
