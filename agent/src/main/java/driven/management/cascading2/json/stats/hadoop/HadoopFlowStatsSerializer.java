/*
 * Serializes a flow's stats to JSON, writing the header, then the flow fields, then the Cascading
 * fields, then flow-wide diagnostic stats. Those diagnostic stats are built by merging the
 * per-step stats of every Hadoop step, and they are also cached in activeFlowStatsCache under the
 * flow stats object.
 */
package driven.management.cascading2.json.stats.hadoop;

import cascading.stats.FlowStats;
import cascading.stats.FlowStepStats;
import cascading.stats.hadoop.HadoopStepStats;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading2.json.stats.Cascading2FlowStatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.protocol.ProtocolConfig;

import java.io.IOException;

/**
 * Class HadoopFlowStatsSerializer is a JSON generator that supports Hadoop stat types.
 */
public class HadoopFlowStatsSerializer extends Cascading2FlowStatsSerializer
  {
  /**
   * Matches on the class name along the superclass chain instead of using instanceof, so
   * subclasses of HadoopStepStats qualify and steps of other platforms are skipped.
   */
  boolean isHadoopStepStats( FlowStepStats stepStats )
    {
    Class c = stepStats.getClass();
    while( c != null )
      {
      if( c.getName().equals( "cascading.stats.hadoop.HadoopStepStats" ) )
        return true;

      c = c.getSuperclass();
      }
    return false;
    }

  public DiagnosticStats makeDiagnosticStats( ProtocolConfig protocolConfig, FlowStats flowStats )
    {
    DiagnosticStats finalStats = new DiagnosticStats();
    // The collective duration comes from the flow's own current duration rather than from its
    // steps.
    finalStats.setCollectiveDuration( flowStats.getCurrentDuration() );

    for( FlowStepStats stepStats : flowStats.getFlowStepStats() )
      {
      if( isHadoopStepStats( stepStats ) )
        {
        // No queue analyzer is passed, so the flow level tracks no per-slice memory or
        // concurrency.
        DiagnosticStats stats = HadoopStepStatsSerializer.makeDiagnosticStats( protocolConfig, (HadoopStepStats) stepStats, null );
        finalStats.addInto( stats );
        }
      }
    return finalStats;
    }

  @Override
  public void serialize( FlowStats flowStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException
    {
    jsonGenerator.writeStartObject();

    addHeader( flowStats.getID(), jsonGenerator );

    addFlowStats( flowStats, jsonGenerator );

    addCascadingStats( flowStats, jsonGenerator );

    addPlatformStats( flowStats, jsonGenerator );

    jsonGenerator.writeEndObject();
    }

  void addPlatformStats( FlowStats flowStats, JsonGenerator jsonGenerator ) throws IOException
    {
    DiagnosticStats stats = makeDiagnosticStats( getProtocolConfig(), flowStats );
    stats.finalizeAndWriteToJson( jsonGenerator, true );
    // The stats are cached only after they have been written to the generator.
    activeFlowStatsCache.put( flowStats, stats );
    }

  }
