package com.pridalio.android.gamebase.serverpush;

/**
 * Turns one server push into its event message. ServerPushEventManager keeps the resolver while the
 * app is in the background and resolves it when the app comes back.
 */
public final class ServerPushEventResolver {

    public interface OnResolvedListener {
        void onResolved(ServerPushEventMessage serverPushEventMessage);
    }

    private final ServerPushData serverPushData;

    /**
     * Package-private: other packages get a resolver through ServerPushEventFactory.
     */
    ServerPushEventResolver(ServerPushData serverPushData) {
        this.serverPushData = serverPushData;
    }

    public void resolve(OnResolvedListener listener) {
        // Resolves at once on the calling thread; each call hands over a new message.
        listener.onResolved(new ServerPushEventMessage(serverPushData.getType(), serverPushData.getRawExtras()));
    }
}
