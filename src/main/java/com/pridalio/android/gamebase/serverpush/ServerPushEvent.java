package com.pridalio.android.gamebase.serverpush;

/**
 * An event registered with ServerPushEventManager: it receives every resolved server push message.
 */
public interface ServerPushEvent {
    /**
     * Every resolved message arrives here; tell them apart by message.type.
     */
    void onReceive(ServerPushEventMessage message);
}
