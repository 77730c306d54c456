package driven.management.rest.io;

import driven.common.rest.RESTResponse;
import driven.common.util.HttpUtil;
import driven.common.util.StringUtil;
import driven.http.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UploadResponse {
    private final BulkUploadClient bulkUploadClient;
    public final RESTResponse restResponse;

    /**
     * Header-backed fields stay null until first read, then cache the parsed value.
     */
    private List<String> result;

    private Integer itemsReceived;
    private Integer itemsProcessed;
    private Integer retryAfter;


    public UploadResponse(final BulkUploadClient bulkUploadClient,
                          final List<String> result) {
        this(bulkUploadClient, 200, result.size(), result.size(), result);
    }

    /**
     * Creates a response with fixed counts and a retry delay of 10 seconds, without reading headers.
     */
    public UploadResponse(final BulkUploadClient bulkUploadClient,
                          final int code,
                          final int itemsReceived,
                          final int itemsProcessed,
                          final List<String> result) {

        this.bulkUploadClient = bulkUploadClient;
        this.itemsReceived = itemsReceived;
        this.itemsProcessed = itemsProcessed;
        // Fixed retry delay for the synthetic constructor, since there are no headers to read.
        this.retryAfter = 10;
        this.restResponse = new RESTResponse(code);
        this.result = result;
    }

    /**
     * Counts, retry delay and result are read lazily from this response's headers and body.
     */
    public UploadResponse(final BulkUploadClient bulkUploadClient, RESTResponse restResponse) {
        this.bulkUploadClient = bulkUploadClient;
        this.restResponse = restResponse;
    }

    /**
     * @return
     * <ul>
     * <li>true if the server is available and there is nothing else to do</li>
     * <li>false if the server is not available or not reachable</li>
     * </ul>
     */
    public boolean retryNone() {
        return HttpUtil.httpCodeShowsServerIsAvailable(this.restResponse.code);
    }

    /**
     * Some items need to be retried
     * <p>
     * The X-PutItems-Received header gives the number of items received which should be compared
     * with the X-PutItems-Processed header to determine which items are expected for retry.<br/>
     * See {@link #getNumItemsReceived} and {@link #getNumItemsProcessed}
     * <p/>
     * The Retry-After header gives the seconds to wait.<br/>
     * See {@link #getRetryAfterMillis}
     */
    public boolean retrySome() {
        return this.restResponse.code == 400;
    }

    /**
     * All items need to be retried
     * <p>
     * The Retry-After header gives the seconds to wait.<br/>
     * See {@link #getRetryAfterMillis}
     */
    public boolean retryAll() {
        return this.restResponse.code == 503;
    }

    /**
     * Gets the number of milliseconds to wait before retrying (1000 * Retry-After value)
     */
    public int getRetryAfterMillis() {
        // A missing or empty Retry-After gives -1, which is returned as is rather than multiplied;
        // callers must handle a negative delay.
        if (this.retryAfter == null)
            this.retryAfter = this.parseInt(this.restResponse.response.getHeaders("Retry-After"));
        return this.retryAfter < 0 ?
                this.retryAfter :
                this.retryAfter * 1000;
    }

    public int getNumItemsReceived() {
        if (this.itemsReceived == null)
            this.itemsReceived = this.parseInt(this.restResponse.response.getHeaders("X-PutItems-Received"));
        return this.itemsReceived;
    }

    public int getNumItemsProcessed() {
        if (this.itemsProcessed == null)
            this.itemsProcessed = this.parseInt(this.restResponse.response.getHeaders("X-PutItems-Processed"));
        return this.itemsProcessed;
    }

    public int getNumItemsRetry() {
        // Example: received 10, processed 7 gives 3 items to retry; with missing headers both are
        // -1 and this gives 0.
        return this.getNumItemsReceived() - this.getNumItemsProcessed();
    }

    @SuppressWarnings("unchecked")
    public List<String> getResult() throws IOException {
        // Cached after the first call, so the body is parsed at most once.
        if (this.result != null)
            return this.result;
        if (StringUtil.isEmpty(this.restResponse.getResponseData()))
            this.result = Collections.emptyList();
        else
            this.result = this.bulkUploadClient.getObjectMapper().readValue(this.restResponse.getResponseData(), ArrayList.class);
        return this.result;
    }

    /**
     * Only the first header value is used; a non-numeric value throws NumberFormatException.
     */
    public int parseInt(Header[] headers) {
        if (headers.length == 0)
            return -1;
        final String value = headers[0].getValue();
        if (StringUtil.isEmpty(value))
            return -1;
        else
            return Integer.parseInt(value);
    }


    /**
     * Convenience method - simply wraps the number of processed items.
     * To know the number of items that require retrying, you should check the X-PutItems-Processed
     * and X-PutItems-Received headers from the response.
     *
     * @return number of PutItems processed by the server
     */
    public int size() {
        return this.getNumItemsProcessed();
    }

    public boolean isEmpty() {
        return this.size()==0;
    }
}
