/*
 * Posts put items as a JSON array to the bulk upload endpoint of the active failover host, and
 * publishes the application link after the first successful exchange. send and sendError serialize
 * through the shared object mapper and are synchronized on the client; sendError caps how many
 * error items it will ever send. respondToFirstSuccess applies any protocol plugin action, then
 * sets a property, logs the link and writes it to a file, unless that action was fail or shutdown.
 */
package driven.management.rest.io;

import driven.DrivenException;
import driven.common.rest.FailoverExhaustedException;
import driven.common.rest.FailoverHosts;
import driven.common.rest.FailoverHttpClient;
import driven.common.rest.RESTClient;
import driven.common.rest.RESTResponse;
import driven.common.util.logging.DrivenLogger;
import driven.common.util.service.Enablement;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.ObjectMapper;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolPluginActionHandler;
import driven.management.protocol.ProtocolToleranceResolutionException;
import driven.management.rest.DrivenPluginConfig;
import driven.management.rest.PutItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class BulkUploadClient extends RESTClient {
    private static final DrivenLogger BANNER_LOGGER = DrivenLogger.LOG;

    public static final String BULK_UPLOAD_URI = "/bulk/upload";
    private static final String BANNER_FILE = "/driven/management/banner.txt";
    private final DrivenPluginConfig drivenPluginConfig;
    private final String appLink;
    private final ProtocolPluginActionHandler protocolActionHandler;

    /**
     * Skips the RESTClient setup that takes hosts, HTTP client and API key; NullUploadClient uses
     * it and overrides send so that no request is made.
     */
    protected BulkUploadClient(final String appId, final DrivenPluginConfig config, final ProtocolPluginActionHandler protocolActionHandler) {
        this.drivenPluginConfig = config;
        this.appLink = String.format("/driven/%s", appId);
        this.protocolActionHandler = protocolActionHandler;
    }

    public BulkUploadClient(final FailoverHosts failoverHosts,
                            final FailoverHttpClient failoverHttpClient,
                            final String appId,
                            final DrivenPluginConfig drivenPluginConfig,
                            final ProtocolConfigProvider protocolConfigProvider,
                            final ProtocolPluginActionHandler protocolActionHandler) throws Exception {
        super(failoverHosts,
              failoverHttpClient,
              drivenPluginConfig.getMessagingProtocolVersion(),
              drivenPluginConfig.getPluginVersion(),
              protocolConfigProvider,
              drivenPluginConfig.getApiKey());

        this.drivenPluginConfig = drivenPluginConfig;
        this.appLink = String.format("/driven/%s", appId);

        if (drivenPluginConfig.getApiKey()==null) {
            DrivenLogger.LOG.info("api key not supplied");
        } else {
            DrivenLogger.LOG.info("using supplied api key");
        }
        this.protocolActionHandler = protocolActionHandler;
    }

    public ObjectMapper getObjectMapper(){
        return this.objectMapper;
    }

    /**
     * Synchronized with sendError, so only one bulk POST runs at a time through these methods.
     * UploadResponse reads counts, retry delay and results lazily from the wrapped response.
     */
    public synchronized UploadResponse send(final Collection<PutItem> items) throws FailoverExhaustedException, IOException {
        final String payload = this.serializePutItems(items);
        final RESTResponse restResponse = this.doPOSTRequest(BulkUploadClient.BULK_UPLOAD_URI, payload);
        return new UploadResponse(this, restResponse);
    }

    /**
     * Number of error items sent so far; Long.MAX_VALUE marks that the limit was hit and its
     * message already logged.
     */
    private volatile long errorCount = 0;

    /**
     * send an error put item to the server
     *
     * @param item The error put item
     */
    public synchronized void sendError(final PutItem item) throws FailoverExhaustedException, IOException {

        // In GA builds the cap is 5: calls one to five send and raise the count to 5, the sixth
        // logs the warning and sets the sentinel, and later calls return silently.
        if (Enablement.IS_PLUGIN_GA && errorCount >= 5) {
            if (errorCount != Long.MAX_VALUE)
                DrivenLogger.LOG.warn(
                        "limit of put item error messages sent to server reached, please contact support@vendor.example with this error message and app id: {}, for further help troubleshooting",
                        item.getParentId());
            // The sentinel keeps both >= checks true and the != check false, so the limit message
            // appears only once.
            errorCount = Long.MAX_VALUE;
            return;

        } else if (errorCount >= 20) {
            if (errorCount != Long.MAX_VALUE)
                DrivenLogger.LOG.error(
                        "limit of put item error messages sent to server reached, error count: {}", errorCount);
            errorCount = Long.MAX_VALUE;
            return;
        }

        // Counted before serializing and posting, so an item whose POST throws still uses up one
        // slot.
        ++errorCount;

        final String bulkMsg = this.serializePutItems(Collections.singletonList(item));
        if (DrivenLogger.LOG.isDebugEnabled()) {
            DrivenLogger.LOG.debug("request to send error item, current count: {}", errorCount);
        }
        this.doPOSTRequest(BulkUploadClient.BULK_UPLOAD_URI, bulkMsg);
    }

    /**
     * Writes the collection as one JSON array; a Jackson failure is logged and rethrown as
     * DrivenException, so callers of send and sendError see that instead of
     * JsonProcessingException.
     */
    public String serializePutItems(final Collection<PutItem> items) {
        try {
            return this.objectMapper.writeValueAsString(items);
        } catch (JsonProcessingException exception) {
            DrivenLogger.LOG.error("fatal error serializing put items", exception);
            throw new DrivenException("unable to serialize put items", exception);
        }
    }

    /**
     * Cleared only when the protocol action is fail or shutdown; nothing here sets it back, so the
     * link stays suppressed for the rest of the client's life, including doPostShutDown.
     */
    private final AtomicBoolean printAllowed = new AtomicBoolean(true);

    @Override
    protected void respondToFirstSuccess() {
        // With no handler the protocol action is never read, the flag stays true and the link
        // steps below run.
        if (this.protocolActionHandler != null) {
            try {
                ProtocolPluginAction action = this.protocolConfigProvider.get().getPluginAction();

                // Cleared before the handler runs, so the link is already suppressed whatever the
                // handler then does.
                if (action == ProtocolPluginAction.fail || action == ProtocolPluginAction.shutdown) {
                    printAllowed.set(false);
                }

                this.protocolActionHandler.handleProtocolAction(action);
            } catch (ProtocolToleranceResolutionException exception) {
                DrivenLogger.LOG.error("error reading plugin protocol action", exception);
            }
        }

        // Property, log and file are done in this order; the file write only happens if
        // driven.appid.file names an existing writable file.
        if (printAllowed.get()) {
            setAppLinkProperty();
            printAppLink();
            writeAppLinkFile();
        }
    }

    @Override
    public void doPostShutDown() {
        if (printAllowed.get()) {
            printAppLink();
        }
    }

    private void setAppLinkProperty() {
        System.setProperty("driven.status.url", this.getAppLink());
    }

    private void printAppLink() {
        if (!successfulCommunication.get()) return;

        // No API key gets the full banner with instructions; with a key only the link and plugin
        // version are logged.
        if (this.drivenPluginConfig.getApiKey()==null) {
            verboseAppLink();
        } else {
            quietAppLink();
        }
    }

    private void writeAppLinkFile() {
        if (System.getProperties().containsKey("driven.appid.file")) {
            final File appLinkFile = new File(System.getProperty("driven.appid.file"));
            // The file must already exist; it is not created, and a missing or unwritable path
            // only produces a warning.
            if (appLinkFile.exists() && appLinkFile.isFile() && appLinkFile.canWrite()) {
                try {
                    final FileWriter out = new FileWriter(appLinkFile);
                    out.write(this.getAppLink());
                    out.close();
                    DrivenLogger.LOG.info("app link written to {}", appLinkFile.getAbsolutePath());
                } catch (IOException exception) {
                    DrivenLogger.LOG.warn("could not write app link file", exception);
                }
            } else {
                DrivenLogger.LOG.warn("{} does not exist, cannot write", appLinkFile.getAbsolutePath());
            }
        }
    }

    private void quietAppLink() {
        if (printAllowed.get()) {
            BANNER_LOGGER.info(this.getAppLink());
            BANNER_LOGGER.info("plugin version {}", this.drivenPluginConfig.getPluginVersion());
        }
    }

    private static final String NEWLINE = System.getProperty("line.separator");
    
    private void verboseAppLink() {

        final StringBuilder buffer = new StringBuilder();
        buffer.append(NEWLINE);
        buffer.append(NEWLINE);
        buffer.append(this.getBanner());
        buffer.append(NEWLINE);
        buffer.append("\tFollow this link to view your application: " + NEWLINE);
        buffer.append(NEWLINE);
        buffer.append(String.format("\t%s%s", this.getAppLink(), NEWLINE));
        buffer.append(NEWLINE);
        BANNER_LOGGER.info(buffer.toString());
    }

    /**
     * Built at call time from the active host and the path set in the constructor; for a host H
     * and app id a1 this yields H followed by /driven/a1.
     */
    public String getAppLink() {
        return String.format("%s%s", this.getActiveHost(), this.appLink);
    }
    
    /**
     * Reads the banner resource from the classpath line by line, ending each line with the
     * platform separator.
     */
    private String getBanner() {
        final StringBuilder buffer = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream input = this.getClass().getResourceAsStream(BANNER_FILE);
            // A missing resource is not an error: the banner is just empty and verboseAppLink
            // still logs the link.
            if (input != null) {
                final InputStreamReader isr = new InputStreamReader(input);
                reader = new BufferedReader(isr);
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    buffer.append(line);
                    buffer.append(NEWLINE);
                }
            }
        } catch (Exception exception) {
            // Any read failure is logged, and the lines read before it are still returned.
            DrivenLogger.LOG.error("error reading banner from {}", BANNER_FILE, exception);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                // ignore
            }
        }
        return buffer.toString();
    }
}
