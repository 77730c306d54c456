package driven.model;

/**
 * The kinds of model process.
 */
public enum ProcessType {
    /**
     * Steps report STEP.
     */
    FLOW, STEP, NODE
}
