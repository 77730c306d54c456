/*
 * Sends HTTP requests through one pooled connection manager and moves to the next FailoverHosts
 * host when a request fails. execute loops once per host and calls executeOrFailover with the
 * attempt index. Each call tries the current active host and returns the response if the server is
 * available, or busy with Retry-After. Otherwise it clears idle pooled connections and advances
 * the host, or throws FailoverExhaustedException on the last index. Every client it builds asks
 * for gzip and decompresses gzip responses, and shutdown releases the pool.
 */
package driven.common.rest;

import driven.common.property.DrivenPluginProps;
import driven.common.util.HttpUtil;
import driven.common.util.logging.DrivenLogger;
import driven.http.Header;
import driven.http.HeaderElement;
import driven.http.HttpEntity;
import driven.http.HttpException;
import driven.http.HttpHost;
import driven.http.HttpRequest;
import driven.http.HttpRequestInterceptor;
import driven.http.HttpResponse;
import driven.http.HttpResponseInterceptor;
import driven.http.client.HttpClient;
import driven.http.client.config.RequestConfig;
import driven.http.client.entity.GzipDecompressingEntity;
import driven.http.config.SocketConfig;
import driven.http.impl.client.HttpClientBuilder;
import driven.http.impl.conn.PoolingHttpClientConnectionManager;
import driven.http.protocol.HttpContext;
import driven.http.util.EntityUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class FailoverHttpClient {
    /**
     * Milliseconds, so 10 seconds to wait for a connection from the pool.
     */
    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 10 * 1000;
    public static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 5;
    private final PoolingHttpClientConnectionManager connectionManager;
    private final int connectionTimeout;
    private final int connectionRequestTimeout;

    public FailoverHttpClient() {
        this(DrivenPluginProps.DEFAULT_SOCKET_TIMEOUT, DrivenPluginProps.DEFAULT_CONNECTION_TIMEOUT, DEFAULT_CONNECTION_REQUEST_TIMEOUT,
                DEFAULT_MAX_CONNECTIONS_PER_ROUTE);
    }

    public FailoverHttpClient(int socketTimeout, int connectionTimeout) {
        this(socketTimeout, connectionTimeout, DEFAULT_CONNECTION_REQUEST_TIMEOUT,
                DEFAULT_MAX_CONNECTIONS_PER_ROUTE);
    }

    /**
     * socketTimeout goes straight into the pool's socket config, while the two connection timeouts
     * are stored for the RequestConfig that getHttpClient builds.
     */
    public FailoverHttpClient(int socketTimeout, int connectionTimeout,
            int connectionRequestTimeout, int maxConnectionsPerRoute) {
        this.connectionTimeout = connectionTimeout;
        this.connectionRequestTimeout = connectionRequestTimeout;

        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        connectionManager.setDefaultSocketConfig(SocketConfig.custom()
                .setSoTimeout(socketTimeout)
                .build());
    }

    /**
     * Call to teardown the HttpClient
     */
    public void shutdown() {
        if (connectionManager != null) {
            connectionManager.shutdown();
        }
    }

    /**
     * A new client is built on each call but shares the one connection manager, so pooled
     * connections and per-route limits carry over between calls.
     */
    protected HttpClient getHttpClient() {
        return HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(connectionTimeout)
                        .setConnectionRequestTimeout(connectionRequestTimeout)
                        .build())
                .addInterceptorFirst(new GZIPRequestInterceptor())
                .addInterceptorFirst(new GZIPResponseInterceptor())
                .build();
    }

    public HttpResponse execute(FailoverHosts hosts, HttpRequest request)
            throws FailoverExhaustedException {
        // Each host gets one attempt. executeOrFailover returns null to continue and throws on the
        // last index, so with N hosts the loop normally ends by a return or an exception.
        for(int i = 0; i < hosts.getHostCount(); i++) {
            HttpResponse response = executeOrFailover(i, hosts, request);
            if (response != null) {
                return response;
            }
        }

        // Reached when the loop body never runs, such as with a host count of zero.
        throw new IllegalStateException("unhandled failover condition");
    }

    /**
     * Performs the logic which determines if we should failover upon a REST invocation.
     *
     * Primarily for internal use, but exposed to allow handshake overrides
     *
     * @return the <code>HttpResponse</code> if successful, or <code>null</code> if the request should
     * failover to the next host.
     * @throws FailoverExhaustedException if all failover attempts have been depleted.
     */
    protected HttpResponse executeOrFailover(int index, FailoverHosts hosts,
            HttpRequest request) throws FailoverExhaustedException
    {
        // The host is captured before the attempt so the failover log can show the old host next
        // to the new one.
        HttpHost activeHost = hosts.getActiveHost();

        Exception toHandle;
        try {
            HttpResponse response = execute(activeHost, request);
            int responseStatus = response.getStatusLine().getStatusCode();
            // HttpUtil decides which codes mean the server is available. A 503 counts as success
            // only with a Retry-After header; a 503 without it falls through and fails over.
            if (HttpUtil.httpCodeShowsServerIsAvailable(responseStatus) ||
                    (503 == responseStatus && response.containsHeader(RESTHeaders.RETRY_AFTER))) {
                // A 503 with retry after means the server did not fail, it is merely busy
                return response;
            }
            // A failing status is wrapped in an IOException so it takes the same failover path as
            // a thrown exception, with a message such as "HTTP code 500: Internal Server Error".
            toHandle = new IOException(String.format("send request failed. HTTP code %s: %s",
                    responseStatus,
                    response.getStatusLine().getReasonPhrase()));
            // the response is dropped, so its connection goes back to the pool
            EntityUtils.consumeQuietly(response.getEntity());
        } catch (Exception e) {
            // Any exception from the call, including connection or socket timeouts, counts as a
            // failure of this host.
            toHandle = e;
        }

        // Not successful, reset connections and failover to the next host
        resetConnections();
        // index is the zero-based attempt number, so with 3 hosts the failure at index 2 throws
        // instead of advancing.
        if (hosts.getHostCount() == index + 1) {
            throw new FailoverExhaustedException("failed connecting to host(s): " + hosts.list + ": " + toHandle.getMessage(), toHandle);
        }

        // Advancing the shared FailoverHosts makes the next attempt, and every other user of that
        // object, target the new host; returning null tells the caller to try again.
        hosts.nextHost();
        DrivenLogger.LOG.warn("failing over {} -> {}", activeHost, hosts.getActiveHost());
        return null;
    }

    public HttpResponse execute(HttpHost host, HttpRequest request) throws IOException {
        return getHttpClient().execute(host, request);
    }

    protected void resetConnections() {
        // Closing all idle connections (idle time 0) makes later attempts open new sockets instead
        // of reusing ones pooled before the failure.
        connectionManager.closeExpiredConnections();
        connectionManager.closeIdleConnections(0, TimeUnit.SECONDS);
    }

    static class GZIPRequestInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            // The header is added only when the request has none, so an Accept-Encoding set by the
            // caller is kept.
            if (!request.containsHeader("Accept-Encoding")) request.addHeader("Accept-Encoding", "gzip");
        }

    }

    static class GZIPResponseInterceptor implements HttpResponseInterceptor {
        @Override
        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                Header contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null) {
                    HeaderElement[] codecs = contentEncoding.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        // The entity is wrapped at the first gzip codec found, so its content is
                        // decompressed when read; other encodings pass through unchanged.
                        if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        }
    }
}
