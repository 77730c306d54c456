/*
 * Buffers outgoing PutItems in a file-backed queue and hands them to the base writer in batches.
 * getItemsToBeFlushed builds a map keyed by item map key: it starts with any retry items, then
 * adds up to maxItems entries peeked from the file. It records in lastPeekSize how many file
 * entries were peeked. A later mark call then either removes exactly that many entries from the
 * head of the file, or keeps them for the next peek. Items that fail are held in retryQueue for
 * the next batch. Every file queue access synchronizes on fileQueue. A size listener limits how
 * the file grows against getMaxFileSize().
 */
package driven.management.rest.writer.disk.ring;

import driven.common.metrics.Metrics;
import driven.common.util.collect.PutOrderMap;
import driven.common.util.logging.DrivenLogger;
import driven.management.rest.DrivenDocumentService;
import driven.management.rest.PutItem;
import driven.management.rest.writer.UnsupportedWriterException;
import driven.management.rest.writer.disk.DiskBufferedWriter;
import driven.metrics.Gauge;
import driven.metrics.Meter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings("FieldCanBeLocal")
public class RingBufferedWriter extends DiskBufferedWriter {

    public static final PutItemKeyConverter KEY_CONVERTER = new PutItemKeyConverter();


    private final Meter itemsPeeked;
    private final Meter uniquePeeked;
    private final Meter itemsSendFailed;
    private final Meter itemsRemoved;


    /**
     * Set true in the constructor before the file is created; when true, the file is deleted on
     * JVM exit and again in stop().
     */
    boolean deleteStorageFile;

    final File storageFile;

    final FileObjectQueue<PutItem> fileQueue;

    /**
     * Holds the items still to be retried; it is replaced as a whole rather than changed in place,
     * and the gauge and size methods read it without a lock.
     */
    volatile Map<String, PutItem> retryQueue;

    /**
     * The number of file entries taken by the last peek; each mark call either removes this many
     * entries from the queue head or resets it to 0 so they are peeked again.
     */
    volatile int lastPeekSize;

    public RingBufferedWriter(final DrivenDocumentService docService) {
        super(docService);

        // The queued gauge counts file entries plus pending retry items.
        Metrics.registerPluginGauge("document.service.buffer.ring.items.queued", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return sizeOfPendingItemsQueue();
            }
        });
        Metrics.registerPluginGauge("document.service.buffer.ring.items.queued.retry", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return retryQueue.size();
            }
        });

        itemsPeeked = Metrics.getPluginMeter("document.service.buffer.ring.items.peeked");
        uniquePeeked = Metrics.getPluginMeter("document.service.buffer.ring.items.unique.peeked");
        itemsSendFailed = Metrics.getPluginMeter("document.service.buffer.ring.items.send.failed");
        itemsRemoved = Metrics.getPluginMeter("document.service.buffer.ring.items.removed");

        deleteStorageFile = true;
        retryQueue = Collections.emptyMap();

        storageFile = createStorageFile();
        if (deleteStorageFile) {
            storageFile.deleteOnExit();
        }
        fileQueue = createQueue(storageFile);
        // Chooses the new file length as follows. At the maximum, it takes the larger option.
        // Otherwise it takes the larger option when that is under the maximum, or the smaller one
        // when only that is under it. When both are at or above the maximum, it takes the larger.
        // Example: with max 100, current 64 and options 96 and 128, 128 is not under 100 but 96
        // is, so the result is 96 and no warning is logged.
        fileQueue.setFileSizeListener(new FileSizeListener() {
            @Override
            public int onSizeChange(int currentLength, int minNewLength, int maxNewLength) {
                int result;
                if (currentLength == getMaxFileSize()) {
                    result = maxNewLength;
                } else if (maxNewLength < getMaxFileSize()) {
                    result = maxNewLength;
                } else if (minNewLength < getMaxFileSize()) {
                    result = minNewLength;
                } else {
                    result = maxNewLength;
                }

                // Only growth is checked against the storage file; shrinking is just logged.
                if (result > currentLength) {
                    checkFileSupportsLargerLength(storageFile, result);
                } else {
                    DrivenLogger.LOG.debug("shrinking file from: {} to: {}, max seen: {}", currentLength, result, getMaxSeenFileSize());
                }
                setMaxSeenFileSize(result);
                if (result == getMaxFileSize()) {
                    DrivenLogger.LOG.warn("buffer file size has reached maximum size: {}MB, change max size with property: {}",
                            getMaxFileSize() / 1024L / 1024L, "driven.management.document.service.buffer.disk.file.size.max.mb");
                }
                return result;
            }
        });

    }

    protected FileObjectQueue<PutItem> createQueue(File storageFile) {
        FileObjectQueue.Converter<PutItem> converter = new PutItemBinaryConverter(docService.getDrivenConfig());
        try {
            // A leftover file from an earlier run is deleted first, so the queue always starts
            // empty; if it cannot be deleted, the writer cannot be used.
            if (storageFile.exists() && !storageFile.delete()) {
                throw new UnsupportedWriterException("cannot create disk buffer at: " + storageFile);
            }
            return new FileObjectQueue<PutItem>(storageFile, converter);
        } catch (IOException e) {
            throw new UnsupportedWriterException("cannot create disk buffer at: " + storageFile, e);
        }
    }

    @Override
    protected boolean addPutItemToQueue(PutItem putItem) {
        // Adds are serialized with the peek and remove calls on the same lock, so entries cannot
        // be appended during a peek or remove.
        synchronized (fileQueue) {
            fileQueue.add(putItem);
        }
        return true;
    }

    @Override
    public synchronized void stop() {
        super.stop();
        int remainingSize = 0;
        synchronized (fileQueue) {
            // The count is read before close so it can be logged after the queue is gone.
            remainingSize = fileQueue.size();
            fileQueue.close();
            if (deleteStorageFile) {
                storageFile.delete();
            }
        }
        retryQueue = Collections.emptyMap();
        if(DrivenLogger.LOG.isDebugEnabled()) {
            DrivenLogger.LOG.debug("stopped ring buffer, with remaining items: {}, max allocated file size: {}", remainingSize, maxSeenFileSize);
        }
    }

    @Override
    protected boolean isPendingItemsEmpty() {
        return sizeOfPendingItemsQueue() == 0;
    }

    @Override
    protected Collection<PutItem> getItemsToBeFlushed(int maxItems) {
        Map<String, PutItem> result;
        // Retry items go into the map first, so an item peeked from the file with the same map key
        // shares their slot instead of being sent twice.
        if (!retryQueue.isEmpty()) {
            result = new PutOrderMap<String, PutItem>(retryQueue);
        } else {
            result = new PutOrderMap<String, PutItem>();
        }
        synchronized (fileQueue) {
            // When the queue is disabled, nothing is peeked and lastPeekSize keeps its earlier
            // value.
            if(fileQueue.isEnabled()) {
                lastPeekSize = fileQueue.peekInto(KEY_CONVERTER, result, maxItems);
            }
        }

        int uniqueSize = result.size();
        if (Metrics.isEnabled()) {
            itemsPeeked.mark(lastPeekSize);
            uniquePeeked.mark(uniqueSize);
        }
        if (DrivenLogger.LOG.isDebugEnabled()) {
            // Example: 10 peeked plus 2 retry items giving 9 unique keys means 3 duplicates were
            // skipped.
            int duplicates = lastPeekSize + retryQueue.size() - uniqueSize;
            DrivenLogger.LOG.debug("attempting total items: {}, peeked items: {}, retry items: {}, skipped duplicate items: {}",
                    uniqueSize, lastPeekSize, retryQueue.size(), duplicates);
        }
        return result.values();
    }

    @Override
    protected void markAllItemsNoRetry(Collection<PutItem> putItems) {
        // The whole batch succeeded, so every peeked file entry is removed and no retries are
        // kept.
        removeAllPeekedItemsFromQueue();
        retryQueue = Collections.emptyMap();
    }

    private void removeAllPeekedItemsFromQueue() {
        // Nothing was peeked, or a retry-all call already reset the count, so there is nothing to
        // remove.
        if (lastPeekSize == 0) {
            return;
        }
        synchronized (fileQueue) {
            if(fileQueue.isEnabled()) {
                // This removes lastPeekSize entries from the head, relying on no other remove
                // happening between the peek and this call.
                fileQueue.remove(lastPeekSize);
                if (DrivenLogger.LOG.isDebugEnabled()) {
                    DrivenLogger.LOG.debug("successfully removed items from queue: {}, remaining items: {}", lastPeekSize, fileQueue.size());
                }
            }
        }
        if (Metrics.isEnabled()) {
            itemsRemoved.mark(lastPeekSize);
        }
        lastPeekSize = 0;
    }

    @Override
    protected void markSomeItemsForRetry(List<String> doNotRetryMapKeys, Collection<PutItem> putItems) {
        // When every item is listed as not needing retry, the whole batch counts as sent; when
        // none is listed, the whole batch is retried.
        if (doNotRetryMapKeys.size() == putItems.size()) {
            DrivenLogger.LOG.warn("server responded with retry items, but all items were successful");
            markAllItemsNoRetry(putItems);
            return;
        }
        if (doNotRetryMapKeys.isEmpty()) {
            DrivenLogger.LOG.warn("server responded with retry items, but all items are to be retried");
            markAllItemsForRetry(putItems);
            return;
        }
        retainItemsForRetry(doNotRetryMapKeys, putItems);

    }

    /**
     * Keeps the items whose map key is not in doNotRetryMapKeys. The peeked file entries are then
     * removed, since the failed ones now live only in retryQueue. Example: 5 items with 3 keys
     * listed leaves 2 items to retry, and all peeked entries leave the file.
     */
    private void retainItemsForRetry(List<String> doNotRetryMapKeys, Collection<PutItem> putItems) {
        Map<String, PutItem> retry = new PutOrderMap<String, PutItem>();
        for (PutItem putItem : putItems) {
            if (!doNotRetryMapKeys.contains(putItem.getMapKey())) {
                retry.put(putItem.getMapKey(), putItem);
            }
        }
        if (DrivenLogger.LOG.isDebugEnabled()) {
            DrivenLogger.LOG.debug("retaining items for retry: {}", retry.size());
        }
        if (Metrics.isEnabled()) {
            itemsSendFailed.mark(retry.size());
        }
        removeAllPeekedItemsFromQueue();
        retryQueue = retry;
    }

    @Override
    protected void markAllItemsForRetry(Collection<PutItem> putItems) {
        // Leaves the peeked entries in the file and retryQueue unchanged, so the next flush peeks
        // and sends the same items again.
        lastPeekSize = 0;
    }

    @Override
    protected int sizeOfPendingItemsQueue() {
        return fileQueue.size() + retryQueue.size();
    }


}
