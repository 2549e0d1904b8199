package com.pridalio.android.gamebase.serverpush;

/**
 * Makes the resolver of a received server push.
 */
public class ServerPushEventFactory {
    public ServerPushEventResolver create(ServerPushData serverPushData) {
        // Each call makes a new resolver; nothing is cached.
        return new ServerPushEventResolver(serverPushData);
    }
}
