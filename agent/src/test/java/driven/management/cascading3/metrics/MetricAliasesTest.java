/*
 * Checks how MetricAliases maps a counter, given by group and name, to the field name used in
 * process documents, and that counters outside its table resolve to null.
 */
package driven.management.cascading3.metrics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MetricAliasesTest
  {
  private final MetricAliases aliases = new MetricAliases();

  @Test
  public void countersResolveToTheirProcessFields()
    {
    assertEquals( "tuplesRead", aliases.resolve( "cascading.flow.SliceCounters", "Tuples_Read" ) );
    assertEquals( "tuplesSpilledCoGroup", aliases.resolve( "cascading.flow.hadoop.HadoopCoGroupClosure$Spill", "Num_Tuples_Spilled" ) );
    // every file system's bytes share one alias
    assertEquals( "bytesRead", aliases.resolve( "org.apache.hadoop.mapreduce.FileSystemCounter", "HDFS_BYTES_READ" ) );
    // A short group name for file system counters resolves to the same alias as the full class
    // name.
    assertEquals( "bytesRead", aliases.resolve( "FileSystemCounters", "FILE_BYTES_READ" ) );
    assertEquals( "cpuTime", aliases.resolve( "org.apache.hadoop.mapred.Task$Counter", "CPU_MILLISECONDS" ) );
    }

  @Test
  public void unknownCountersHaveNoAlias()
    {
    assertNull( aliases.resolve( "cascading.flow.SliceCounters", "Process_Begin_Time" ) );
    // A known counter name under an unknown group still has no alias, so both group and name must
    // match.
    assertNull( aliases.resolve( "my.Counters", "Tuples_Read" ) );
    // the group must match whole, not only in part
    assertNull( aliases.resolve( "cascading.flow.SliceCountersExtra", "Tuples_Read" ) );
    }
  }
