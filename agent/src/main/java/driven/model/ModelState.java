package driven.model;

import cascading.stats.CascadingStats;

import driven.model.stats.CounterStrategy;
import driven.model.stats.SliceStatsStrategy;

/**
 * A model flow, step or node as its lifecycle sees it: its strategies, its stats, and the status
 * changes made on them.
 */
public interface ModelState extends ModelProcess {

    CounterStrategy getCounterStrategy();

    /**
     * May return null; steps always do.
     */
    SliceStatsStrategy getSliceStatsStrategy();

    /**
     * Must run before the mark and is calls, which read the stats it makes.
     */
    void initializeStats();

    void markPending();

    void markSkipped();

    void markStarted();

    void markSubmitted();

    void markRunning();

    void markStopped();

    void markSuccessful();

    /**
     * Records a failure with no throwable.
     */
    void markFailed();

    void markFailed(Throwable throwable);

    void markFailed(String[] throwableTrace);

    boolean isPending();

    boolean isSkipped();

    boolean isStarted();

    boolean isSubmitted();

    boolean isRunning();

    boolean isEngaged();

    boolean isSuccessful();

    boolean isFailed();

    boolean isStopped();

    boolean isFinished();

    CascadingStats.Status getStatus();
}
