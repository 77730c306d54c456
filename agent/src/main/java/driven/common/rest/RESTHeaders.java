package driven.common.rest;

/**
 * Common headers used between agent and server for REST interface communication
 */
public class RESTHeaders {
    /**
     * Header names shared by agent and server; both sides must use the same spelling.
     */
    public static final String PUT_ITEMS_RECEIVED = "X-PutItems-Received";
    public static final String PUT_ITEMS_PROCESSED = "X-PutItems-Processed";
    public static final String JOURNAL_SUPPRESSION_HEADER = "X-Suppress-Journaling";
    /**
     * With a 503, this header makes the failover client treat the server as busy, not failed.
     */
    public static final String RETRY_AFTER = "Retry-After";
}
