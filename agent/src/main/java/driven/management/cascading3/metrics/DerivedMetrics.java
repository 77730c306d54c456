/*
 * Computes count and timing metrics for a process tree and writes them as JSON number fields. Each
 * constructor tags its level, sets its own count to one, and sums in a DerivedMetrics built for
 * every child, so a flow builds its steps, nodes and slices in turn; only slices read times and
 * attempts directly. Above the slice level, the summed slice run time divided by the current
 * duration gives effective parallelism. Null fields mean no value and are omitted.
 */
package driven.management.cascading3.metrics;

import cascading.stats.CascadingStats;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStats;
import cascading.stats.FlowStepStats;

import driven.common.util.logging.DrivenLogger;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.management.meta.ProcessType;
import driven.management.meta.SliceKind;
import static driven.management.schema.ProcessSchema.Process;

import java.io.IOException;

public class DerivedMetrics {

    public ProcessType processType;
    public Long countSlices = null;
    public Long countNodes = null;
    public Long countSteps = null;
    public Long countFlows = null;
    public Long countMappers = null;
    public Long countReducers = null;
    public Long countPartitions = null;
    public Long countSplits = null;
    public Long taskRetries = null;
    public Long totalSliceRunTime = null;
    public Double effectiveParallelism = null;

    /**
     * The app-level constructor sets no counts; totals arrive later through add or
     * addWithDuration.
     */
    public DerivedMetrics() {
        this.processType = ProcessType.app;
    }

    public DerivedMetrics( FlowSliceStats flowSliceStats ) {
        this.processType = ProcessType.slice;
        this.countSlices = 1L;

        if( flowSliceStats.getKind() != null ) {
            SliceKind sliceKind = null;

            try {
                // The stats kind is mapped onto SliceKind by enum name. A kind with no matching
                // constant is logged at trace level and leaves the mapper, split, reducer and
                // partition counts null.
                sliceKind = SliceKind.valueOf( flowSliceStats.getKind().name() );
            } catch( Throwable throwable ) {
                DrivenLogger.LOG.trace( "unknown slice kind: {}", flowSliceStats.getKind() );
            }

            if( sliceKind != null ) {
                switch( sliceKind ) {
                // Mapper and split kinds both count as one split and one mapper; reducer and
                // partitioned kinds both count as one partition and one reducer.
                case MAPPER:
                case SPLIT:
                    this.countSplits = 1L;
                    this.countMappers = 1L;
                    break;
                case REDUCER:
                case PARTITIONED:
                    this.countPartitions = 1L;
                    this.countReducers = 1L;
                    break;
                }
            }
        }

        // Counts every attempt, so a slice with three attempts reports 3.
        this.taskRetries = ( long ) flowSliceStats.getAttempts().size();

        long startTime = flowSliceStats.getProcessStartTime() > 0 ? flowSliceStats.getProcessStartTime() : 0;
        long doneTime = flowSliceStats.getProcessFinishTime() > 0 ? flowSliceStats.getProcessFinishTime() : System.currentTimeMillis();

        // A slice with no start time gets zero run time, and an unfinished slice is measured up to
        // now. For example, start 1000 and finish 4000 gives 3000, while a slice still running at
        // time 2500 gives 1500.
        this.totalSliceRunTime = startTime > 0 ? doneTime - startTime : 0;
    }

    public DerivedMetrics( FlowNodeStats flowNodeStats ) {
        this.processType = ProcessType.node;
        this.countNodes = 1L;

        for( FlowSliceStats slice : flowNodeStats.getChildren() )
            add( new DerivedMetrics( slice ) );

        calculateEffectiveParallelism( flowNodeStats );
    }

    public DerivedMetrics( FlowStepStats flowStepStats ) {
        this.processType = ProcessType.step;
        this.countSteps = 1L;

        for( FlowNodeStats child : flowStepStats.getChildren() )
            add( new DerivedMetrics( child ) );

        calculateEffectiveParallelism( flowStepStats );
    }

    public DerivedMetrics( FlowStats flowStats ) {
        this.processType = ProcessType.flow;
        this.countFlows = 1L;

        for( FlowStepStats flowStepStats : flowStats.getChildren() )
            add( new DerivedMetrics( flowStepStats ) );

        calculateEffectiveParallelism( flowStats );
    }

    /**
     * Divides the total slice run time by the stats' current duration: three slices of 10000 ms
     * each within a 15000 ms duration give 2.0. Nothing is set when the duration is not positive
     * or no slice time was summed.
     */
    private void calculateEffectiveParallelism( CascadingStats cascadingStats ) {
        long currentDuration = cascadingStats.getCurrentDuration();
        calculateEffectiveParallelism( currentDuration );
    }

    private void calculateEffectiveParallelism( long currentDuration ) {
        if( currentDuration > 0 && totalSliceRunTime != null )
            this.effectiveParallelism = ( double ) totalSliceRunTime / currentDuration;
    }

    /**
     * Sums the operand's values according to this level, and null operand values are ignored. An
     * app sums flow, step, node and slice counts, while a node sums only slice-level values, so
     * its countNodes stays 1. A slice-level instance matches no case and adds nothing.
     */
    public void add( DerivedMetrics operand ) {
        // cases fall through so each level also sums the counts of the levels below it
        switch( processType ) {
        case app:
            countFlows = sum( countFlows, operand.countFlows );
        case flow:
            countSteps = sum( countSteps, operand.countSteps );
        case step:
            countNodes = sum( countNodes, operand.countNodes );
        case node:
            countSlices = sum( countSlices, operand.countSlices );
            countMappers = sum( countMappers, operand.countMappers );
            countSplits = sum( countSplits, operand.countSplits );
            countReducers = sum( countReducers, operand.countReducers );
            countPartitions = sum( countPartitions, operand.countPartitions );
            taskRetries = sum( taskRetries, operand.taskRetries );
            totalSliceRunTime = sum( totalSliceRunTime, operand.totalSliceRunTime );
        }
    }

    /**
     * Synchronized on this instance, unlike add. After adding, the parallelism is recomputed
     * against the duration passed in.
     */
    public synchronized void addWithDuration( DerivedMetrics operand, long currentDuration ) {
        add( operand );
        calculateEffectiveParallelism( currentDuration );
    }

    /**
     * Null stands for no value: null plus 5 gives 5, and two values are added only when both are
     * non-null.
     */
    private Long sum( Long counter, Long operand ) {
        if( operand == null )
            return counter;

        if( counter == null )
            return operand;

        return counter + operand;
    }

    public void write( JsonGenerator jsonGenerator ) throws IOException {
        // Falls through like add, so each level writes its own count, every count below it, the
        // slice totals and the parallelism. A slice-level instance writes nothing.
        switch( processType ) {
        case app:
            write( jsonGenerator, Process.countFlows, countFlows );
        case flow:
            write( jsonGenerator, Process.countSteps, countSteps );
        case step:
            write( jsonGenerator, Process.countNodes, countNodes );
        case node:
            write( jsonGenerator, Process.countSlices, countSlices );
            write( jsonGenerator, Process.countMappers, countMappers );
            write( jsonGenerator, Process.countSplits, countSplits );
            write( jsonGenerator, Process.countReducers, countReducers );
            write( jsonGenerator, Process.countPartitions, countPartitions );
            write( jsonGenerator, Process.taskRetryCount, taskRetries );
            write( jsonGenerator, Process.totalSliceRunTime, totalSliceRunTime );
            write( jsonGenerator, Process.effectiveParallelism, effectiveParallelism );
        }
    }

    private void write( JsonGenerator jsonGenerator, String field, Long value ) throws IOException {
        if( value != null )
            jsonGenerator.writeNumberField( field, value.longValue() );
    }

    private void write( JsonGenerator jsonGenerator, String field, Double value ) throws IOException {
        if( value != null )
            jsonGenerator.writeNumberField( field, value.doubleValue() );
    }
}
