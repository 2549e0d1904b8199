package com.pridalio.android.gamebase.base.websocket;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * Called once per connect(): exception is null when the connection opened, else why it could not.
 */
public interface WebSocketConnectCallback {
    /**
     * Test exception for null to tell a success from a failure.
     */
    void onConnect(WebSocket webSocket, GamebaseException exception);
}
