/*
 * Holds stats for an app made of several flows: each flow is added once as a child, and aggregate
 * and derived metrics are built fresh from a snapshot of the children on every call. recordStats
 * stamps the time and puts this object to the document service under the app id; lastUpdated
 * returns that stamp for HasHeartbeat, and forceUpdate simply records again.
 */
package driven.management.cascading3.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cascading.management.DocumentService;
import cascading.stats.CascadingStats;
import cascading.stats.FlowStats;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;
import driven.management.util.HasHeartbeat;

/**
 * The app's stats for Cascading 3, where the host keeps none: its flows' stats as children, their
 * counters aggregated and their derived metrics summed. Each update is put to the document
 * service, also when the heartbeat forces one.
 */
public class AppStats extends CascadingStats<FlowStats> implements HasHeartbeat {

    private final String appId;
    private final DocumentService documentService;
    /**
     * Guarded by this object's lock; contains makes adding the same flow twice a no-op.
     */
    private final List<FlowStats> flowStats = new ArrayList<FlowStats>();
    /**
     * Volatile so a read from another thread sees the latest stamp without taking the lock.
     */
    private volatile long lastUpdated;

    public AppStats( String appId, String appName, DocumentService documentService ) {
        super( appName, null );
        this.appId = appId;
        this.documentService = documentService;
    }

    @Override
    public String getID() {
        return appId;
    }

    public synchronized void addFlowStats( FlowStats stats ) {
        if( !flowStats.contains( stats ) )
            flowStats.add( stats );
    }

    @Override
    public synchronized Collection<FlowStats> getChildren() {
        // A copy, so the metrics loops can iterate without holding the lock while flows are still
        // being added.
        return new ArrayList<FlowStats>( flowStats );
    }

    public AggregateMetrics getAggregateMetrics() {
        AggregateMetrics metrics = new AggregateMetrics();

        for( FlowStats child : getChildren() )
            metrics.aggregate( new AggregateMetrics( child ) );

        return metrics;
    }

    public DerivedMetrics getDerivedMetrics() {
        DerivedMetrics metrics = new DerivedMetrics();

        // Each flow's derived metrics are added with the app's current duration, read anew for
        // each child.
        for( FlowStats child : getChildren() )
            metrics.addWithDuration( new DerivedMetrics( child ), getCurrentDuration() );

        return metrics;
    }

    @Override
    public void recordStats() {
        lastUpdated = System.currentTimeMillis();
        documentService.put( getID(), this );
    }

    @Override
    public long lastUpdated() {
        return lastUpdated;
    }

    @Override
    public void forceUpdate() {
        recordStats();
    }

    @Override
    public void captureDetail() {
    }
}
