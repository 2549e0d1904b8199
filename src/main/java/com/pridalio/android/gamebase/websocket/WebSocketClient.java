/*
 * Keeps one Java-WebSocket connection at a time to a server url fixed by Builder. Its shared state
 * is the map of pending callbacks, the one-shot connect callback and the current Connection. The
 * library's callbacks and the callers' request calls both touch this state, which is why it uses a
 * concurrent map, an atomic reference and a volatile field. connect must come before request,
 * because a request made with no connection fails at once.
 */
package com.pridalio.android.gamebase.websocket;

import com.pridalio.android.gamebase.GamebaseWebSocketManager;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.websocket.WebSocket;
import com.pridalio.android.gamebase.base.websocket.WebSocketConnectCallback;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The socket to the game server, on Java-WebSocket. Each request goes as one JSON text message
 * ({@link WebSocketRequest#toJsonString()}); an answer is matched to its request by id, and a message
 * that matches no pending request is a server push, handed to GamebaseWebSocketManager.
 * Retry and timeout are the manager's: a send that fails is reported at once with error 110.
 */
public class WebSocketClient {
    private static final String DOMAIN = "com.pridalio.android.gamebase.GamebaseWebSocket";
    private static final int SOCKET_ERROR = 110;

    private final String serverUrl;
    private final WebSocket webSocket;
    /**
     * Maps each request id to the callback waiting for its answer. An entry leaves on an answer, a
     * failed send or a close.
     */
    private final Map<String, WebSocketResponseCallback> pending = new ConcurrentHashMap<>();
    /**
     * Set by connect and taken with getAndSet(null), so whichever of open or close comes first
     * reports, and the other finds null.
     */
    private final AtomicReference<WebSocketConnectCallback> connectCallback = new AtomicReference<>();
    /**
     * Replaced by each connect; readers copy it to a local first so that a connect running at the
     * same time cannot swap it mid-use.
     */
    private volatile Connection connection;

    private WebSocketClient(String serverUrl) {
        this.serverUrl = serverUrl;
        this.webSocket = new WebSocket(serverUrl);
    }

    public WebSocket getWebSocket() {
        return webSocket;
    }

    public boolean isConnected() {
        // Before any connect the field is null, which counts as not connected.
        Connection current = connection;
        return current != null && current.isOpen();
    }

    /** Opens a new connection; the callback hears once whether it opened. */
    public void connect(WebSocketConnectCallback callback) {
        // Set before the Connection is made so that onClosed for a malformed url still reaches
        // this callback.
        connectCallback.set(callback);
        try {
            // URI.create throws IllegalArgumentException on a malformed url. That is reported as a
            // close, so the callback gets error 110 and the waiting requests fail.
            connection = new Connection(URI.create(serverUrl));
        } catch (IllegalArgumentException e) {
            onClosed("malformed address: " + e.getMessage());
            return;
        }
        // Java-WebSocket connects in the background; the outcome arrives through onOpen or
        // onClose.
        connection.connect();
    }

    /**
     * Before the first connect this does nothing.
     */
    public void disconnect() {
        Connection current = connection;
        if (current != null) {
            current.close();
        }
    }

    public void request(WebSocketRequest request, WebSocketResponseCallback callback) {
        Connection current = connection;
        // Registering before the send means an answer that arrives quickly still finds its
        // callback.
        pending.put(request.getRequestId(), callback);
        try {
            // No connection goes through the same catch as a failed send.
            if (current == null) {
                throw new IllegalStateException("not connected");
            }
            current.send(request.toJsonString());
        } catch (Exception e) {
            // The entry is removed so that a later message with this id takes the push path, while
            // this callback gets the error now.
            pending.remove(request.getRequestId());
            callback.onResponse(webSocket, null, GamebaseError.newErrorWithAppendMessage(DOMAIN, SOCKET_ERROR,
                    "Sending " + request.getRequestName() + " failed: " + e.getMessage()));
        }
    }

    private void onMessage(String message) {
        WebSocketResponse response;
        try {
            // Text that cannot be parsed is logged and dropped; no callback hears of it.
            response = new WebSocketResponse(message);
        } catch (Exception e) {
            Logger.w("GamebaseWebSocket", "Unreadable message from server: " + message);
            return;
        }
        String requestId = response.getRequestId();
        // An answer without an id, or with an id no request waits for, is treated as a push. For
        // example, a reply that comes after a close already failed its request goes to
        // dispatchServerMessage.
        WebSocketResponseCallback callback = requestId != null ? pending.remove(requestId) : null;
        if (callback != null) {
            callback.onResponse(webSocket, response, null);
        } else {
            GamebaseWebSocketManager.getInstance().dispatchServerMessage(response);
        }
    }

    private void onClosed(String reason) {
        // Only a connect that never opened is told of the close; after onOpen this finds null.
        WebSocketConnectCallback callback = connectCallback.getAndSet(null);
        if (callback != null) {
            callback.onConnect(webSocket, GamebaseError.newErrorWithAppendMessage(DOMAIN, SOCKET_ERROR,
                    "Connecting to " + serverUrl + " failed: " + reason));
        }
        // Requests still waiting when the connection goes get the failure, so the manager can retry them.
        for (String requestId : new ArrayList<>(pending.keySet())) {
            // Iterates over a copy of the keys. remove returns null if an answer took the entry
            // meanwhile, and that request is then skipped.
            WebSocketResponseCallback waiting = pending.remove(requestId);
            if (waiting != null) {
                waiting.onResponse(webSocket, null, GamebaseError.newErrorWithAppendMessage(DOMAIN, SOCKET_ERROR,
                        "Connection closed: " + reason));
            }
        }
    }

    private class Connection extends org.java_websocket.client.WebSocketClient {
        Connection(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // Taking the callback keeps a later close from reporting a failed connect.
            WebSocketConnectCallback callback = connectCallback.getAndSet(null);
            if (callback != null) {
                callback.onConnect(webSocket, null);
            }
        }

        @Override
        public void onMessage(String message) {
            WebSocketClient.this.onMessage(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Any close, local or remote, fails the waiting requests through onClosed.
            onClosed(code + " " + reason);
        }

        @Override
        public void onError(Exception ex) {
            // Errors are only logged here; the connect callback and the requests are failed in
            // onClosed.
            Logger.w("GamebaseWebSocket", "[" + serverUrl + "] " + ex);
        }
    }

    public static class Builder {
        private String serverUrl;

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        /**
         * Each build makes a new client with its own WebSocket and an empty pending map.
         */
        public WebSocketClient build() {
            return new WebSocketClient(serverUrl);
        }
    }
}
