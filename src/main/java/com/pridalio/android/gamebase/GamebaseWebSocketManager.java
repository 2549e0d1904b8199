package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.websocket.WebSocket;
import com.pridalio.android.gamebase.base.websocket.WebSocketConnectCallback;
import com.pridalio.android.gamebase.serverpush.ServerPushData;
import com.pridalio.android.gamebase.websocket.WebSocketClient;
import com.pridalio.android.gamebase.websocket.WebSocketRequest;
import com.pridalio.android.gamebase.websocket.WebSocketResponse;
import com.pridalio.android.gamebase.websocket.WebSocketResponseCallback;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @hide
 * A singleton that manages the WebSocket connection for server push.
 */

public class GamebaseWebSocketManager {

    /**
     * Maps request id to its timeout timer. Whichever of the timeout or the response removes the
     * entry first delivers the callback, so the callback runs at most once.
     */
    private final Map<String, Timer> requestTimers = new ConcurrentHashMap<>();

    /**
     * Ten seconds, measured from request(), covering every retry of that request.
     */
    private static long requestTimeout = TimeUnit.SECONDS.toMillis(10);
    private WebSocketClient webSocket;
    private ScheduledExecutorService scheduler;
    private boolean ownsScheduler;

    public boolean isConnected() {
        if (webSocket == null) {
            Logger.e("GamebaseWebSocket", "WebSocket instance is not initialized. Please initialize first.");
            return false;
        }

        return webSocket.isConnected();
    }

    private GamebaseWebSocketManager() {}

    public static GamebaseWebSocketManager getInstance() {
        return WebSocketManagerHolder.instance;
    }

    /**
     * Initialize the web socket.
     * If you want to disconnect or reconnect your WebSocket, you need to reinitialize.
     *
     * @param serverUrl           The URL of the server to connect to.
     * @param scheduledThreadPool The instance of {@link ScheduledExecutorService}. A new pool is created if null.
     */
    public void initialize(final String serverUrl, final ScheduledExecutorService scheduledThreadPool) {
        // Every call replaces the client without disconnecting the old one; disconnect first if
        // one is already connected.
        webSocket = new WebSocketClient.Builder()
            .setServerUrl(serverUrl)
            .build();
        // Only a pool this class created is shut down; its delayed retries still run.
        if (ownsScheduler) {
            scheduler.shutdown();
        }
        scheduler = scheduledThreadPool;
        ownsScheduler = scheduler == null;

        if (scheduler == null) {
            // Used only for retry delays; four core threads when the caller passes none.
            scheduler = new ScheduledThreadPoolExecutor(4);
        }
    }

    /**
     * Connect to Gamebase server.
     *
     * @param callback the callback which will be called when connection trial either succeeds or fails.
     */
    public void connect(final WebSocketConnectCallback callback) {
        Logger.d("GamebaseWebSocket", "connect()");
        if (webSocket == null) {
            return;
        }

        webSocket.connect(callback);
    }

    /**
     * Disconnect from the server.
     */
    public void disconnect() {
        Logger.i("GamebaseWebSocket", "[WebSocket] disconnect");
        if (webSocket == null) {
            return;
        }

        webSocket.disconnect();
    }

    /**
     * Send {@link WebSocketRequest} to the server.
     *
     * @param request a request to be sent to the server.
     * @param callback the callback which will be called when the server has sent response message.
     */
    public void request(final WebSocketRequest request, final WebSocketResponseCallback callback) {
        Logger.d("GamebaseWebSocket", "request()");
        // Daemon timer, so a pending timeout never keeps the process alive.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only fires error 101 if no response has already claimed this request id; the
                // timer is cancelled so its thread ends.
                Timer claimed = requestTimers.remove(request.getRequestId());
                if (claimed != null) {
                    claimed.cancel();
                    if (callback != null) {
                        callback.onResponse(webSocket.getWebSocket(), null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseWebSocket", 101));
                    }
                }
            }
        }, requestTimeout);

        // Stored after scheduling; with a 10 s delay the timer cannot fire before the put.
        requestTimers.put(request.getRequestId(), timer);
        sendWithRetry(request, callback);
    }

    private void sendWithRetry(final WebSocketRequest request, final WebSocketResponseCallback callback) {
        webSocket.request(request, new WebSocketResponseCallback() {
            @Override
            public void onResponse(WebSocket webSocket, WebSocketResponse incoming, GamebaseException exception) {
                if (exception != null) {
                    Logger.d("GamebaseWebSocket", "[" + webSocket.getUrl() + "] Request failed");
                    // A failed send is retried after 500 ms while the request allows it; the
                    // callback is held back until retries run out or a response arrives.
                    if (request.canRetry()) {
                        request.increaseRetryCount();
                        Logger.d("GamebaseWebSocket", "Request retry (" + request.getRetryCount() + ")");

                        scheduleRetry(request, callback, 500L);

                        return;
                    }

                }
                // A late response that comes after the timeout already removed the id is dropped
                // silently.
                Timer timer = requestTimers.remove(request.getRequestId());
                if (timer != null) {
                    timer.cancel();

                    if (callback != null) {
                        callback.onResponse(webSocket, incoming, exception);
                    }
                }
            }
        });
    }

    private ScheduledFuture scheduleRetry(final WebSocketRequest request, final WebSocketResponseCallback callback, long delayInMilliSeconds) {
        return scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                sendWithRetry(request, callback);
            }
        }, delayInMilliSeconds, TimeUnit.MILLISECONDS);
    }

    public void dispatchServerMessage(WebSocketResponse incoming) {
        // incoming must be non-null; getMessage is called without a check.
        Logger.d("GamebaseWebSocket", "Message from server: " + incoming.getMessage());

        // Convert the response to ServerPushData
        String pushKey = incoming.getPushKey();
        String pushData = incoming.getPushData();
        String pushType = incoming.getPushType();
        String pushEvent = incoming.getPushEvent();
        boolean immediate = incoming.isImmediate();
        boolean displayed = incoming.isDisplayed();
        boolean popup = incoming.isPopup();
        boolean showToast = incoming.isShowToast();
        Map<String, Object> extras = incoming.getExtras();
        String extrasWithoutConverting = incoming.getRawExtras();

        ServerPushData serverPushData = new ServerPushData.Builder(pushKey, pushType, pushData, pushEvent)
            .setImmediate(immediate)
            .setDisplayed(displayed)
            .setPopup(popup)
            .setShowToast(showToast)
            .setExtras(extras)
            .setRawExtras(extrasWithoutConverting)
            .build();

        // Hands the data straight to the push event manager singleton on the caller's thread.
        ServerPushEventManager.getInstance().onServerPushData(serverPushData);
    }

    private static class WebSocketManagerHolder {
        private static final GamebaseWebSocketManager instance = new GamebaseWebSocketManager();
    }

}
