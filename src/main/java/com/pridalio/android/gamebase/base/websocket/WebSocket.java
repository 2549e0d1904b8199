package com.pridalio.android.gamebase.base.websocket;

/**
 * The connection a request went over, as handed to the callbacks: the server URL it points at.
 */
public class WebSocket {
    /**
     * Final, so the URL set at construction never changes.
     */
    private final String url;

    public WebSocket(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
