package driven.management.cascading3.metrics;

import java.util.regex.Pattern;

import static driven.management.schema.ProcessSchema.Process;

/**
 * Reduces the counter groups and names the platforms report to the process fields they stand for,
 * as pattern and alias pairs: the first pair whose group and counter patterns both match gives the
 * alias. Several counters may share an alias.
 */
public class MetricAliases {

    /**
     * Each row is a group pattern, a counter pattern and the alias. Rows are tried in order and
     * the first match wins. A group pattern with "|" accepts either of two group names.
     */
    private static final String[][] ALIASES = {
        {"cascading\\.flow\\.SliceCounters", "Tuples_Read", Process.tuplesRead},
        {"cascading\\.flow\\.SliceCounters", "Tuples_Written", Process.tuplesWritten},
        {"cascading\\.flow\\.StepCounters", "Tuples_Trapped", Process.tuplesTrapped},
        {"cascading\\.flow\\.hadoop\\.HadoopCoGroupClosure\\$Spill", "Num_Tuples_Spilled", Process.tuplesSpilledCoGroup},
        {"FileSystemCounters|org\\.apache\\.hadoop\\.mapreduce\\.FileSystemCounter", ".*BYTES_READ", Process.bytesRead},
        {"FileSystemCounters|org\\.apache\\.hadoop\\.mapreduce\\.FileSystemCounter", ".*BYTES_WRITTEN", Process.bytesWritten},
        {"org\\.apache\\.hadoop\\.mapreduce\\.TaskCounter|org\\.apache\\.hadoop\\.mapred\\.Task\\$Counter", "MAP_INPUT_RECORDS", Process.recordsRead},
        {"org\\.apache\\.hadoop\\.mapreduce\\.TaskCounter|org\\.apache\\.hadoop\\.mapred\\.Task\\$Counter", "REDUCE_OUTPUT_RECORDS", Process.recordsWritten},
        {"org\\.apache\\.hadoop\\.mapreduce\\.TaskCounter|org\\.apache\\.hadoop\\.mapred\\.Task\\$Counter", "CPU_MILLISECONDS", Process.cpuTime}
    };

    /**
     * One compiled group and counter pattern per row, at the same index as ALIASES.
     */
    private final Pattern[][] patterns = new Pattern[ ALIASES.length ][];

    public MetricAliases() {
        for( int i = 0; i < ALIASES.length; i++ )
            patterns[ i ] = new Pattern[]{Pattern.compile( ALIASES[ i ][ 0 ] ), Pattern.compile( ALIASES[ i ][ 1 ] )};
    }

    /**
     * The alias of the counter, or null when it has none.
     */
    public String resolve( String group, String counterName ) {
        for( int i = 0; i < ALIASES.length; i++ ) {
            // matches() needs the whole name to match, so "Tuples_Read" takes no suffix, while
            // ".*BYTES_READ" takes any prefix.
            if( patterns[ i ][ 0 ].matcher( group ).matches() && patterns[ i ][ 1 ].matcher( counterName ).matches() )
                return ALIASES[ i ][ 2 ];
        }

        // Null when no row matches; the counter then has no alias.
        return null;
    }
}
