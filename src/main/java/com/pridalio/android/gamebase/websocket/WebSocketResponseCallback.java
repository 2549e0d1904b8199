package com.pridalio.android.gamebase.websocket;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.websocket.WebSocket;

/**
 * Receives the server's answer to a request, or the exception that ended it (response is then null).
 */
public interface WebSocketResponseCallback {
    /**
     * From WebSocketClient, exactly one of response and exception is non-null. A failed server
     * answer still arrives as a response, so check isSuccess.
     */
    void onResponse(WebSocket webSocket, WebSocketResponse response, GamebaseException exception);
}
