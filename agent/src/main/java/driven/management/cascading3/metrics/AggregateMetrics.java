/*
 * Holds a per-group snapshot of counter values and writes it as JSON, both grouped as read and
 * collapsed into alias fields. An instance is filled from a ProvidesCounters at construction or
 * through putCounters, and aggregate sums another instance into it so parents can roll up
 * children. Every iteration of the counters map holds its lock, and the fetch time is never null
 * once construction finishes.
 */
package driven.management.cascading3.metrics;

import cascading.stats.ProvidesCounters;

import driven.common.util.ReflectUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import static driven.management.schema.ProcessSchema.Process;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AggregateMetrics {

    /**
     * Maps group name to counter name to value. Both levels are synchronized maps, and iterating
     * over them must hold the outer map's lock.
     */
    private final Map<String, Map<String, Long>> counters = Collections.synchronizedMap( new HashMap<String, Map<String, Long>>() );
    private static final MetricAliases aliases = new MetricAliases();
    private Long lastSuccessfulCounterFetchTime = null;
    
    /**
     * Create an AggregateMetrics from a ProvidesCounters
     */
    public AggregateMetrics(ProvidesCounters providesCounters) {
        if(providesCounters != null){
            // The fetch time is read reflectively by name; putCounters later raises it to the
            // provider's typed value if that value is larger.
            lastSuccessfulCounterFetchTime = (Long) ReflectUtil.invokeInstanceMethodIfExists(providesCounters, "getLastSuccessfulCounterFetchTime");
        }

        // set the current time so we don't have a null
        if(lastSuccessfulCounterFetchTime == null){
            // Falls back to the current time, which also keeps the Long unboxing in putCounters'
            // Math.max from hitting null.
            lastSuccessfulCounterFetchTime = System.currentTimeMillis();
        }

        putCounters( providesCounters );
    }

    public AggregateMetrics() {
        this( null );
    }

    public void writeAliasedMetrics( JsonGenerator jsonGenerator ) throws IOException {
        // Builds alias totals in a local map under the lock, then writes them after the lock is
        // released. Counters with no alias are skipped, and counters sharing an alias are summed:
        // two groups holding counters that resolve to one alias, with 100 and 50, produce a single
        // field of 150.
        Map<String, Long> counterMap = new HashMap<String, Long>();
        synchronized( counters ) {
            for( Map.Entry<String, Map<String, Long>> entry : counters.entrySet() ) {
                String group = entry.getKey();
                Map<String, Long> countersForGroup = entry.getValue();
                for( Map.Entry<String, Long> counter : countersForGroup.entrySet() ) {
                    String key = counter.getKey();
                    String alias = aliases.resolve( group, key );
                    if( alias != null ) {
                        Long value = counter.getValue();
                        if( counterMap.containsKey( alias ) ) {
                            value += counterMap.get( alias );
                        }
                        counterMap.put( alias, value );
                    }
                }
            }
        }
        for( Map.Entry<String, Long> entry : counterMap.entrySet() ) {
            jsonGenerator.writeNumberField( entry.getKey(), entry.getValue().longValue() );
        }
    }

    public void writeCounters( JsonGenerator jsonGenerator ) throws IOException {
        if(lastSuccessfulCounterFetchTime != null){
            jsonGenerator.writeNumberField(Process.lastCounterFetchTime, lastSuccessfulCounterFetchTime.longValue());
        }

        write( jsonGenerator, Process.counters, counters );
    }

    private void write( JsonGenerator jsonGenerator, String name, Map<String, Map<String, Long>> items ) throws IOException {
        synchronized( counters ) {
            jsonGenerator.writeObjectFieldStart( name );
            for( Map.Entry<String, Map<String, Long>> entry : items.entrySet() ) {
                String group = entry.getKey();
                Map<String, Long> groupCounters = entry.getValue();
                // Dots in group names become colons, so a group "a.b" is written under the key
                // "a:b"; counter names are written unchanged.
                jsonGenerator.writeObjectFieldStart( group.replace( '.', ':' ) );
                for( Map.Entry<String, Long> counter : groupCounters.entrySet() ) {
                    jsonGenerator.writeNumberField( counter.getKey(), counter.getValue().longValue() );
                }
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndObject();
        }
    }

    public void putCounters( ProvidesCounters provider ) {
        if(provider == null){
            return;
        }
        // Every group and counter is read from the provider into a fresh map first, so the shared
        // map is touched only by the merge.
        Map<String, Map<String, Long>> map = new HashMap<String, Map<String, Long>>();
        Map<String, Long> entries;
        for( String group : provider.getCounterGroups() ) {
            entries = new HashMap<String, Long>();
            for( String cnt : provider.getCountersFor( group ) ) {
                entries.put( cnt, provider.getCounterValue( group, cnt ) );
            }
            map.put( group, entries );
        }
        putCounters( map );

        lastSuccessfulCounterFetchTime = Math.max(lastSuccessfulCounterFetchTime, provider.getLastSuccessfulCounterFetchTime());
    }

    void putCounters( Map<String, Map<String, Long>> groupedCounters ) {
        for( Map.Entry<String, Map<String, Long>> counterGroup : groupedCounters.entrySet() ) {
            // Empty groups are skipped. A non-empty group replaces any map already stored under
            // that name, so earlier values for that group are dropped, not summed.
            if( !counterGroup.getValue().isEmpty() ) {
                counters.put( counterGroup.getKey(), Collections.synchronizedMap( new HashMap<String, Long>() ) );
            }
            for( Map.Entry<String, Long> addCounter : counterGroup.getValue().entrySet() ) {
                counters.get( counterGroup.getKey() ).put( addCounter.getKey(), addCounter.getValue() );
            }
        }
    }

    public void aggregate( AggregateMetrics other ) {
        // Locks the other instance's map, then this one's for each group. Values present on both
        // sides are added, so 5 here plus 3 there leaves 8, and missing groups or counters are
        // created. The fetch time is left unchanged.
        Map<String, Map<String, Long>> otherCounters = other.getCounters();
        synchronized( otherCounters ) {
            for( Map.Entry<String, Map<String, Long>> counterGroup : otherCounters.entrySet() ) {
                synchronized( counters ) {
                    if( !counters.containsKey( counterGroup.getKey() ) ) {
                        counters.put( counterGroup.getKey(), Collections.synchronizedMap( new HashMap<String, Long>() ) );
                    }
                    for( Map.Entry<String, Long> addCounter : counterGroup.getValue().entrySet() ) {
                        String group = counterGroup.getKey();
                        String counter = addCounter.getKey();
                        Long newValue = otherCounters.get( group ).get( counter );
                        Long currentValue = counters.get( group ).get( counter );
                        if( currentValue != null ) {
                            newValue += currentValue;
                        }
                        counters.get( group ).put( counter, newValue );
                    }
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy, so aggregate can lock and read another instance's counters
     * directly.
     */
    private Map<String, Map<String, Long>> getCounters() {
        return counters;
    }

}
