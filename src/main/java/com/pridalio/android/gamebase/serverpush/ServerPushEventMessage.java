package com.pridalio.android.gamebase.serverpush;

/**
 * A resolved server push: its type (for example "kickout") and its extras as JSON text.
 */
public final class ServerPushEventMessage {
    public final String type;
    /**
     * Null when the push was built without setRawExtras.
     */
    public final String data;

    public ServerPushEventMessage(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
