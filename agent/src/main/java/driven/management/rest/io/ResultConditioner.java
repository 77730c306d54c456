package driven.management.rest.io;

import driven.common.util.logging.DrivenLogger;
import driven.management.rest.PutItem;

import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * Sample way to condition a results set
 */
public class ResultConditioner {

    private final Random random = new Random();
    /**
     * The maximum fraction of results to remove.
     * Should be between 0 and 1
     */
    private final float percentItemRetriesMax;

    public ResultConditioner(float percentItemRetriesMax) {
        this.percentItemRetriesMax = percentItemRetriesMax;
    }

    /**
     * Condition the results
     *
     * @param items   the items that were sent
     * @param results the results to condition
     * @return the response code (200, 400 or 503)
     */
    public int invoke(Collection<PutItem> items, List<String> results) {
        // Rounded up, so any positive fraction removes at most at least one item: 0.24 of 10
        // results gives ceil(2.4) = 3.
        final int maxRemove = (int) Math.ceil(percentItemRetriesMax * results.size());
        DrivenLogger.LOG.debug("max remove items: {}, from items size: {}", maxRemove, items.size());
        if (maxRemove != 0) {
            // Gaussian draw scaled by maxRemove and clamped to [0, maxRemove]; negative draws
            // remove nothing, so about half the calls leave results intact.
            final int remove = (int) Math.max(0, Math.min(maxRemove, random.nextGaussian() * maxRemove));
            DrivenLogger.LOG.debug("removing items: {}, from: {}", remove, items.size());
            // Removes random positions; the empty check stops early if remove exceeds the list
            // size.
            for (int i = 0; i < remove && !results.isEmpty(); i++) {
                results.remove(random.nextInt(results.size()));
            }
        }

        int code = 200;

        // all items have failed
        if (results.size() == 0) {
            code = 503;

        } else if (results.size() != items.size()) {
            // some items have failed
            code = 400;
        }

        return code;
    }
}
