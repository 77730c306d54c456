package driven.model.stats;

import driven.model.ModelState;

/**
 * Makes the counter strategy of a model flow, step or node.
 */
public interface CounterStrategyFactory {

    /**
     * Always gives CounterStrategy.NULL, so stats built from it count their children.
     */
    CounterStrategyFactory NULL = new CounterStrategyFactory() {
        @Override
        public CounterStrategy createCounterStrategy(ModelState modelState) {
            return CounterStrategy.NULL;
        }
    };

    CounterStrategy createCounterStrategy(ModelState modelState);
}
