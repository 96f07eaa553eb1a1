/*
 * Supplies one shared OkHttp client for the process: the client is built on the first getClient
 * call and reused afterwards. It draws connections from the static pool that getConnectionPool
 * returns and evictIdleConnections empties, so all three act on the same connections. A single
 * event listener is attached to the client, so it receives the events of every call the client
 * makes. Each event it handles reads the request's ClientBase tag and ignores the outcome.
 */
package app.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Singleton holding a lazily built, shared OkHttp client and its connection pool.
 */
public final class HttpClients {

    public static final HttpClients INSTANCE = new HttpClients();

    /**
     * The private constructor leaves INSTANCE as the only instance. All state is static, so
     * INSTANCE serves only as the receiver for the instance methods.
     */
    private HttpClients() {}

    /** Type of the tag that the event listener looks up on each request. */
    public static abstract class ClientBase {}

    /**
     * One listener instance serves every call, because it is passed with eventListener rather than
     * through a factory, so it must keep no per-call state. Events not overridden here fall back
     * to EventListener's empty defaults.
     */
    private static final EventListener callListener = new EventListener() {
        // Looks up the request's tag, ignoring any failure; always yields null.
        private ClientBase reportCall(Call call) {
            // Throwable is caught so that nothing thrown during the tag lookup escapes into
            // OkHttp's call processing.
            try {
                call.request().tag(ClientBase.class);
            } catch (Throwable t) {
                // Best effort
            }
            return null;
        }

        @Override
        public void callStart(Call call) { reportCall(call); }

        @Override
        public void dnsStart(Call call, String domainName) { reportCall(call); }

        @Override
        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) { reportCall(call); }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) { reportCall(call); }

        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) { reportCall(call); }

        @Override
        public void connectionAcquired(Call call, Connection connection) { reportCall(call); }

        @Override
        public void secureConnectStart(Call call) { reportCall(call); }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) { reportCall(call); }

        @Override
        public void requestBodyStart(Call call) { reportCall(call); }

        @Override
        public void requestBodyEnd(Call call, long byteCount) { reportCall(call); }

        @Override
        public void responseHeadersStart(Call call) { reportCall(call); }

        @Override
        public void responseBodyEnd(Call call, long byteCount) { reportCall(call); }
    };

    /**
     * The pool keeps at most 5 idle connections and closes each one after 10 minutes unused.
     * Connections in use do not count toward the 5.
     */
    private static final ConnectionPool connectionPool = new ConnectionPool(5, 10, TimeUnit.MINUTES);

    /**
     * Kotlin's lazy defaults to synchronized mode, so the builder below runs only once even when
     * several threads call getClient at the same time.
     */
    private static final Lazy client = LazyKt.lazy(() -> {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
            .connectionPool(connectionPool)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            // 0 = no total timeout for the whole call.
            .callTimeout(0, TimeUnit.MILLISECONDS)
            // Ping every 15s to detect dead connections.
            .pingInterval(15000, TimeUnit.MILLISECONDS)
            .eventListener(callListener);
        return b.build();
    });

    public OkHttpClient getClient() {
        // The cast is needed because the field is declared as a raw Lazy.
        return (OkHttpClient) client.getValue();
    }

    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }

    /** Evict all idle connections from the shared pool. */
    public void evictIdleConnections() {
        try {
            // evictAll closes only idle connections, so calls in flight keep theirs, and the
            // client's next request opens or reuses a connection from the now emptied pool.
            connectionPool.evictAll();
        } catch (Throwable t) {
            // Best effort
        }
    }
}
