package driven.common.rest;

import driven.common.util.HttpUtil;
import driven.common.util.StringUtil;
import driven.common.util.logging.DrivenLogger;
import driven.fasterxml.jackson.core.JsonProcessingException;
import driven.fasterxml.jackson.databind.ObjectMapper;
import driven.fasterxml.jackson.databind.ObjectReader;
import driven.http.HttpEntity;
import driven.http.HttpHost;
import driven.http.HttpRequest;
import driven.http.HttpResponse;
import driven.http.client.entity.GzipCompressingEntity;
import driven.http.client.methods.HttpGet;
import driven.http.client.methods.HttpPost;
import driven.http.entity.ContentType;
import driven.http.entity.StringEntity;
import driven.http.util.EntityUtils;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolToleranceResolutionException;
import driven.management.rest.HandshakeAbortException;
import driven.management.rest.HandshakeData;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstraction of REST client functionality.
 */
public class RESTClient {
    /**
     * Handshake is two POSTs: server data from this path, then the resolved config acknowledged on
     * the ack path.
     */
    public static final String BULK_HANDSHAKE_URI = "/handshake";
    public static final String BULK_HANDSHAKE_ACK_URI = "/handshake/ack";

    protected final ObjectReader handshakeReader;

    protected final ObjectMapper objectMapper;
    protected final FailoverHosts hosts;
    protected final FailoverHttpClient failoverClient;
    protected final ProtocolConfigProvider protocolConfigProvider;
    protected final String messagingProtocolVersion;
    protected final String pluginVersion;
    protected final String apiKey;

    protected AtomicBoolean successfulCommunication = new AtomicBoolean(false);

    Set<HandshakeListener> listeners = new HashSet<>();

    /**
     * Leaves hosts null, which performHandshake, getActiveHost and rotateActiveHost treat as
     * having no server.
     */
    protected RESTClient() {
        this.hosts = null;
        this.failoverClient = null;
        this.messagingProtocolVersion = null;
        this.pluginVersion = null;
        this.protocolConfigProvider = null;
        this.objectMapper = null;
        this.handshakeReader = null;
        this.apiKey = null;
    }

    public RESTClient(FailoverHosts hosts, FailoverHttpClient failoverClient,
            String messagingProtocolVersion, String pluginVersion,
            ProtocolConfigProvider protocolConfigProvider, String apiKey) {
        this.hosts = hosts;
        this.failoverClient = failoverClient;
        this.messagingProtocolVersion = messagingProtocolVersion;
        this.pluginVersion = pluginVersion;
        this.protocolConfigProvider = protocolConfigProvider;
        this.objectMapper = new ObjectMapper();
        this.handshakeReader = objectMapper.reader(HandshakeData.class);
        this.apiKey = apiKey;
    }

    // Simple GET call to the Driven server, returning a String response
    public String GET(String path) throws Exception {
        return doGETRequest(path).getResponseData();
    }

    // Fetch a JSON response bound to an object; the request is sent as a POST without payload
    public <T> T GET(String path, Class<T> objectClass) throws Exception {
        // Because message is null, doPOSTRequest sends no body.
        return POST(null, path, objectClass);
    }

    // Simple POST call to the Driven server, returning a String response
    public String POST(String path) throws Exception {
        return doPOSTRequest(path, null).getResponseData();
    }

    // Simple POST call to the Driven server, returning a JSON response bound to an object
    public <T> T POST(String path, Class<T> objectClass) throws Exception {
        // An empty message also means no body, the same as null.
        return POST("", path, objectClass);
    }

    // Simple POST call to the Driven server, posting a payload and returning a JSON response bound to an object
    public <T> T POST(String message, String path, Class<T> objectClass) throws Exception {
        String jsonString = doPOSTRequest(path, message).getResponseData();
        // If getResponseData returns null for a non-available status, it is passed straight to the
        // reader.
        return objectMapper.reader(objectClass).readValue(jsonString);
    }

    // POST the message, gzip-compressed, if one is given
    public RESTResponse doPOSTRequest(String path, String message)
            throws FailoverExhaustedException, IOException {
        HttpRequest httpRequest = new HttpPost(path);

        // Null or empty messages post with no entity at all.
        if (!StringUtil.isEmpty(message)) {
            ((HttpPost)httpRequest).setEntity(new GzipCompressingEntity(
                    new StringEntity(message, ContentType.APPLICATION_JSON)));
        }

        return executeRequest(httpRequest);
    }

    public RESTResponse doGETRequest(String path) throws FailoverExhaustedException, IOException {
        return executeRequest(new HttpGet(path));
    }

    public RESTResponse executeRequest(HttpRequest httpRequest) throws FailoverExhaustedException, IOException {
        try {
            HttpResponse response = failoverClient.execute(hosts, httpRequest);
            RESTResponse restResponse = new RESTResponse(response);

            // Good communication, alert listeners to work that must happen
            // post-initial success
            if(HttpUtil.httpCodeShowsServerIsAvailable(restResponse.code)) {
                fireSuccessEvents();
            }

            return restResponse;
        } finally {
            // Only HttpPost and HttpGet are handled; any other request type fails with a
            // ClassCastException here.
            if (httpRequest instanceof HttpPost) {
                ((HttpPost) httpRequest).releaseConnection();
            } else {
                ((HttpGet)httpRequest).reset();
            }
        }
    }

    /**
     * Trigger successful communication tasks on the first transmission between
     * agent and server. If already called, this is a no-op
     *
     */
    protected void fireSuccessEvents() {
        // Only the thread that changes the flag from false runs respondToFirstSuccess.
        if(!successfulCommunication.compareAndSet(false, true)) return;
        respondToFirstSuccess();
    }

    /**
     * @return Was a message successfully delivered in the past?
     */
    public boolean hasSuccessfulCommunication() {
        return successfulCommunication.get();
    }

    public void addHandshakeListener(HandshakeListener l) {
        listeners.add(l);
    }

    protected void respondToFirstSuccess(){}

    /**
     * Invoke the handshake listeners, notifying of successful handshake
     */
    protected void fireHandshakeListenersForSuccess() {
        for (HandshakeListener listener : listeners) {
            listener.success();
        }
    }

    /**
     * Invoke the handshake listeners, notifying of a shutdown request
     */
    protected void fireHandshakeListenersForShutdown() {
        for (HandshakeListener listener : listeners) {
            listener.shutdown();
        }
    }

    /**
     * Perform a handshake with the installed failover hosts
     *
     * @return a boolean indicating if the handshake was successful
     * @throws FailoverExhaustedException if all failover attempts have been depleted
     */
    public boolean performHandshake() throws FailoverExhaustedException {
        if (hosts == null) {
            // No hosts configured, nothing to handshake with
            return true;
        }

        // Each pass uses index i for both handshake steps, so a failed ack also moves to the next
        // host and counts against the same attempt budget.
        for(int i = 0; i < hosts.getHostCount(); i++) {
            HttpHost activeHost = hosts.getActiveHost();
            HttpPost httpPost = new HttpPost(BULK_HANDSHAKE_URI);

            try {
                // The client sends its current protocol config; the three nulls are fields the
                // client leaves unset in this message.
                HandshakeData clientHandshakeData = new HandshakeData(
                        messagingProtocolVersion, pluginVersion,
                        null, null, null, protocolConfigProvider.get().getConfig(),
                        apiKey);

                httpPost.setEntity(new StringEntity(asString(clientHandshakeData), ContentType.APPLICATION_JSON));

                HttpResponse response = failoverClient.executeOrFailover(i, hosts, httpPost);
                if (response == null) {
                    // Null means the active host failed and the hosts have already moved on; the
                    // next pass retries against the new host.
                    continue;
                }
                HttpEntity entity = response.getEntity();
                String handshakeResponse = EntityUtils.toString(entity);

                HandshakeData serverHandshakeData = handshakeReader.readValue(handshakeResponse);
                HandshakeData finalClientHandshakeData = handleServerHandshakeResponse(serverHandshakeData);

                // second step of handshake
                HttpPost httpAckPost = new HttpPost(BULK_HANDSHAKE_ACK_URI);
                httpAckPost.setEntity(new StringEntity(asString(finalClientHandshakeData), ContentType.APPLICATION_JSON));
                response = failoverClient.executeOrFailover(i, hosts, httpAckPost);
                if (response == null) {
                    continue;
                }
                // nothing is read from the ack's response, so its connection goes back to the pool
                httpAckPost.releaseConnection();

                // The resolved config is stored only after the server accepts the ack, so a failed
                // ack keeps the old config.
                protocolConfigProvider.set(new ProtocolConfig(finalClientHandshakeData.getMessageParameters()));

                fireHandshakeListenersForSuccess();
                return true;
            } catch(FailoverExhaustedException e) {
                DrivenLogger.LOG.debug("unable to perform handshake: {}", e.getMessage());
                // Running out of hosts and a server shutdown request end the handshake; other
                // errors are logged and the next host is tried.
                throw e;
            } catch(HandshakeAbortException e) {
                DrivenLogger.LOG.debug("Handshake resulting in docservice shutdown: {}", e.getMessage());
                throw e;
            } catch(JsonProcessingException e) {
                // Parsing or serializing errors do not move the active host, so the next pass
                // retries the same host.
                DrivenLogger.LOG.error("json serialization error during handshake during handshake with: {}", activeHost, e);
            } catch(Exception e) {
                DrivenLogger.LOG.error("unknown failure during handshake with host: {}", activeHost, e);
            } finally {
                httpPost.releaseConnection();
            }
        }

        // Reached only when every pass hit a non-fatal error.
        return false;
    }

    /**
     * Serialize the given handshake data using the internal object mapper
     */
    protected String asString(HandshakeData handshakeData)
            throws JsonProcessingException {
        return objectMapper.writeValueAsString(handshakeData);
    }

    /**
     * Process the server handshake data response, and complete the
     * handshake logic.  A derived client implementation could perform
     * custom post-handshake logic here.
     */
    protected HandshakeData handleServerHandshakeResponse(HandshakeData handshakeData) {
        HandshakeData.logHandshakeAtLevel(handshakeData, DrivenLogger.LOG);

        Map<String, String> messageParameters = handshakeData.getMessageParameters();

        ProtocolConfig serverProtocolConfig = new ProtocolConfig(messageParameters);
        ProtocolConfig clientProtocolConfig = new ProtocolConfig(
                protocolConfigProvider.get());

        // Look for a shutdown request from the server
        try {
            // A shutdown action notifies listeners first, then aborts so performHandshake rethrows
            // it.
            if (ProtocolPluginAction.shutdown.equals(
                    serverProtocolConfig.getPluginAction())) {

                fireHandshakeListenersForShutdown();
                throw new HandshakeAbortException("Handshake rejected");
            }
        } catch (ProtocolToleranceResolutionException e) {
            // can't tell if we should shutdown, but keep going
            DrivenLogger.LOG.warn("Cannot recognize plugin protocol action", e);
        }

        // This flag in the config will be reflected to the other side
        // accordingly from the client
        String responseMessage = null;
        // Client suppression wins over the server's; the message goes back to the server in the
        // ack.
        if(clientProtocolConfig.isSuppressSlices()) {
            responseMessage = "suppressing slice info";
            DrivenLogger.LOG.info(responseMessage);
        } else if (serverProtocolConfig.isSuppressSlices()) {
            responseMessage = "suppressing slice info at server request";
            DrivenLogger.LOG.info(responseMessage);
        }

        // Server values are merged into the client config using the false flag, and the result
        // goes in the ack and is stored later.
        clientProtocolConfig.mergeFrom(serverProtocolConfig.getConfig(), false);

        DrivenLogger.LOG.info("resolved protocol config: {}", clientProtocolConfig.getConfig());

        return new HandshakeData(
                messagingProtocolVersion, pluginVersion,
                null, null, responseMessage,
                clientProtocolConfig.getConfig(),
                handshakeData.getApiKey());
    }

    public String getActiveHost() {
        return (hosts == null) ? null : hosts.getActiveHost().toString();
    }

    public boolean rotateActiveHost() {
        if (hosts == null) {
            return false;
        }
        HttpHost initial = hosts.getActiveHost();
        hosts.nextHost();
        // The same instance means only one host, so there was no real rotation.
        return initial != hosts.getActiveHost();
    }

    public synchronized void shutdown() {
        if (failoverClient != null) {
            failoverClient.shutdown();
        }
        // Runs after the connection pool shuts down, so hooks must not send requests.
        doPostShutDown();
    }

    /**
     * Hook for a client implementation to add client-specific shutdown
     * logic to be performed last
     */
    public void doPostShutDown() {}

    public interface HandshakeListener{

        /**
         * Called after the handshake was performed successfully
         */
        void success();

        /**
         * Called after the handshake resulted in a shutdown request
         */
        void shutdown();
    }
}
