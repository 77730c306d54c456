/*
 * Sleep and random-number helpers; the two sleep methods differ in how they treat interruption.
 */
package driven.common.util;

import driven.common.util.logging.DrivenLogger;

import java.util.concurrent.ThreadLocalRandom;

public class ThreadUtil {

    public static void sleepAndIgnoreInterrupts(long millis) {
        long start = System.currentTimeMillis();
        // After each interrupt the sleep resumes with the time still left, so the call returns
        // only once millis have elapsed. Zero or negative millis return at once.
        while (System.currentTimeMillis() - start < millis) {

            long timeToSleep = millis - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(timeToSleep);
            } catch (InterruptedException ie) {
                DrivenLogger.LOG.warn("interrupted while sleeping", ie);
            }
        }
    }

    public static int threadLocalRandomValue(int lowerBound, int upperBound) {
        // The lower bound is inclusive and the upper exclusive; lowerBound must be below
        // upperBound.
        return ThreadLocalRandom.current().nextInt(lowerBound, upperBound);
    }

    /**
     * Returns false when interrupted, leaving the caller to decide whether to stop.
     */
    public static boolean safeSleep(long durationMillis) {
        try {
            Thread.sleep(durationMillis);
            return true;
        } catch (InterruptedException exception) {
            if (DrivenLogger.LOG.isTraceEnabled()) {
                DrivenLogger.LOG.trace("{} thread interrupted while sleeping", Thread.currentThread().getName());
            }
            return false;
        }
    }

}
