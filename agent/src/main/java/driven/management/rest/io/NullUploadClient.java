/*
 * Stands in for the bulk upload client without any network I/O: send answers from the items
 * themselves, either all accepted, all refused with 503, or with a random share dropped by
 * ResultConditioner.
 */
package driven.management.rest.io;

import driven.common.util.logging.DrivenLogger;
import driven.management.protocol.ProtocolPluginActionHandler;
import driven.management.rest.DrivenPluginConfig;
import driven.management.rest.PutItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Null upload client that takes posted messages and throws them away
 */
public class NullUploadClient extends BulkUploadClient {

    private final int responseCode;
    private ResultConditioner resultConditioner;

    public NullUploadClient(String appId, DrivenPluginConfig config, final ProtocolPluginActionHandler protocolActionHandler) {
        this(appId, config, protocolActionHandler, 200, null);
    }

    public NullUploadClient(String appId, DrivenPluginConfig config, final ProtocolPluginActionHandler protocolActionHandler, int responseCode, Float percentItemRetriesMax) {
        super(appId, config, protocolActionHandler);
        this.responseCode = responseCode;
        // A 400 setting with no explicit fraction defaults to dropping up to 24%; for 10 items
        // ResultConditioner removes at most ceil(0.24 × 10) = 3 results.
        if (responseCode==400 && percentItemRetriesMax==null)
            percentItemRetriesMax = 0.24F;
        // Without a fraction no conditioner exists, and every non-503 send reports 200 with all
        // items processed.
        if (percentItemRetriesMax !=null)
            resultConditioner = new ResultConditioner(percentItemRetriesMax);
    }

    @Override
    public synchronized UploadResponse send(final Collection<PutItem> items) {
        // 503 short-circuits: all items count as received, none as processed, and the fixed
        // 10-second retry from UploadResponse applies.
        if (responseCode==503)
            return new UploadResponse(this, 503, items.size(), 0, Collections.emptyList());

        List<String> results = new ArrayList<String>(items.size());
        for (PutItem item: items)
            results.add(item.getMapKey());

        int code = 200;
        if (resultConditioner != null)
            code = resultConditioner.invoke(items, results);
        if (code!=200)
            DrivenLogger.LOG.debug("response: {}, processed: {}, requested: {}", code, results.size(), items.size());
        return new UploadResponse(this, code, items.size(), results.size(), results);
    }

}
