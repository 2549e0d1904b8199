package com.pridalio.android.gamebase;

import android.os.Handler;
import android.os.Looper;

import com.pridalio.android.gamebase.base.lifecycle.AppLifecycleListener;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.util.StringUtil;
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager;
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;
import com.pridalio.android.gamebase.internal.listeners.ServerPushDataListener;
import com.pridalio.android.gamebase.serverpush.ServerPushData;
import com.pridalio.android.gamebase.serverpush.ServerPushEvent;
import com.pridalio.android.gamebase.serverpush.ServerPushEventFactory;
import com.pridalio.android.gamebase.serverpush.ServerPushEventMessage;
import com.pridalio.android.gamebase.serverpush.ServerPushEventResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * @hide
 * <p>
 * The event manager of server push.
 * The manager notifies the registered listeners of received server push data
 * and dispatches the event messages to the registered events.
 * </p>
 */
final class ServerPushEventManager {

    /**
     * Holder idiom: the JVM builds the single instance lazily and thread-safely the first time
     * getInstance() is called.
     */
    private static class InstanceHolder {
        private static final ServerPushEventManager instance = new ServerPushEventManager();
    }

    /**
     * Copy-on-write so notifyListeners can iterate while a listener adds or removes itself without
     * a ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<ServerPushDataListener> listeners;
    /**
     * Also copy-on-write, so an event may unregister itself from inside onReceive during
     * dispatchEventMessage.
     */
    private Set<ServerPushEvent> serverPushEvents;
    public ServerPushEventFactory eventFactory;
    private AppStateObserver lifecycleObserver;
    /**
     * Plain ArrayList with no locking; it is filled in onServerPushData and drained on foreground
     * entry, so both are assumed to run on the same thread.
     */
    private List<ServerPushEventResolver> pendingEvents;

    private ServerPushEventManager() {
        listeners = new CopyOnWriteArraySet<>();
        serverPushEvents = new CopyOnWriteArraySet<>();
        eventFactory = new ServerPushEventFactory();

        lifecycleObserver = new AppStateObserver();
        pendingEvents = new ArrayList<>();
    }

    public static ServerPushEventManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Register the server push event.
     * When the server push message is received from Gamebase, the registered callback is called.
     *
     * @param event The {@link ServerPushEvent} that want to be registered.
     */
    public void registerEvent(ServerPushEvent event) {
        if (event == null) {
            Logger.w("GamebaseServerPushEventManager", "The server push event can not be null.");
            return;
        }

        // Set semantics: registering the same event twice keeps one entry, so it is called only
        // once per message.
        if (!serverPushEvents.add(event)) {
            Logger.w("GamebaseServerPushEventManager", "Adding ServerPushEvent failed. Gamebase already have a same event.");
        }
    }

    /**
     * Unregister the server push event.
     * The unregistered callback is no longer called when the server push message is received.
     *
     * @param event The {@link ServerPushEvent} that want to be unregistered.
     */
    public void unregisterEvent(ServerPushEvent event) {
        if (event == null) {
            Logger.w("GamebaseServerPushEventManager", "The server push event can not be null.");
            return;
        }

        if (!serverPushEvents.remove(event)) {
            Logger.w("GamebaseServerPushEventManager", "Removing ServerPushEvent failed. Gamebase does not have the event(" + event.toString() + ").");
        }
    }

    /**
     * Return the Observer for listening the state of Lifecycle
     *
     * @return The Observer listen the Lifecycle
     */
    public AppLifecycleListener getLifecycleObserver() {
        return lifecycleObserver;
    }

    /**
     * Add listener
     * The {@link ServerPushDataListener} will be called with {@link ServerPushData} when receive the server push data at server push socket
     *
     * @param listener The {@link ServerPushDataListener} to add
     */
    public void addListener(final ServerPushDataListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove listener from list of current listeners.
     *
     * @param listener The {@link ServerPushDataListener} to remove
     */
    public void removeListener(final ServerPushDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * Clear the all listeners.
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Clear the all events.
     */
    public void clearEvents() {
        serverPushEvents.clear();
    }

    private void notifyListeners(ServerPushData serverPushData) {
        for (ServerPushDataListener listener : listeners) {
            listener.onReceive(serverPushData);
        }
    }

    /**
     * Resolve the server push data that received while the application in background
     */
    private void resolvePendingEvents() {
        // Each resolver is removed before resolve runs, so a resolver that re-enters this manager
        // cannot be resolved twice from this loop.
        Iterator<ServerPushEventResolver> iterator = pendingEvents.iterator();
        while (iterator.hasNext()) {
            ServerPushEventResolver pushEvent = iterator.next();
            iterator.remove();
            pushEvent.resolve(pushCallback);
        }
    }

    /**
     * Receive the ServerPushData from the socket of server push
     *
     * @param serverPushData Event message to receive from server.
     */
    public void onServerPushData(ServerPushData serverPushData) {
        // The resolver is created before the foreground check so that it can be queued as is while
        // in background.
        ServerPushEventResolver pushEvent = eventFactory.create(serverPushData);

        // Raw data listeners are told at once, even in background; only event resolution is
        // deferred.
        notifyListeners(serverPushData);

        // While in background the resolver is queued and later resolved in arrival order by
        // resolvePendingEvents on the next foreground entry.
        if (!lifecycleObserver.isForeground()) {
            Logger.d("GamebaseServerPushEventManager", "Application is on background. ServerPushEvent will be resolved when the application reveals on foreground");
            pendingEvents.add(pushEvent);
            return;
        }

        pushEvent.resolve(pushCallback);
    }

    /**
     * Dispatch the server push event.
     * All registered {@link ServerPushEvent}s are called.
     *
     * @param eventMessage Event message to dispatch to subscribers.
     */
    public void dispatchEventMessage(ServerPushEventMessage eventMessage) {
        for (ServerPushEvent event : serverPushEvents) {
            try {
                event.onReceive(eventMessage);
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.w("GamebaseServerPushEventManager", "The ServerPushEvent is null. Please check the event callee.");
            }
        }
    }

    private class AppStateObserver implements AppLifecycleListener {

        /**
         * Starts true, so pushes that arrive before any lifecycle callback are resolved at once
         * rather than queued.
         */
        private boolean foreground = true;

        @Override
        public void onEnterForeground() {
            foreground = true;
            // The flag is set before the drain so that pushes arriving during resolution go
            // straight through instead of being queued again.
            ServerPushEventManager.this.resolvePendingEvents();
        }

        @Override
        public void onEnterBackground() {
            foreground = false;
        }

        public boolean isForeground() {
            return foreground;
        }
    }

    private ServerPushEventResolver.OnResolvedListener pushCallback = new ServerPushEventResolver.OnResolvedListener() {

        /**
         * Delivers the resolved event message on the main thread in two steps.
         *
         * First, send the event message using {@link GamebaseEventHandlerManager}.
         * Second, execute dispatchEventMessage() for the registered events.
         *
         *  @param serverPushEventMessage the message to be dispatched
         */
        @Override
        public void onResolved(final ServerPushEventMessage serverPushEventMessage) {

            // Handler callbacks and event delivery always run on the main thread, whatever thread
            // resolved the message.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    String eventPhase = StringUtil.capitalize(serverPushEventMessage.type);
                    // For example, type "kickout" becomes the event name "serverPushKickout".
                    String event = "serverPush" + eventPhase;

                    // Generate extras
                    JSONObject extrasJson = new JSONObject();

                    // "extras" is only added when data is non-empty; otherwise the handlers get
                    // "{}".
                    if (!StringUtil.isNullOrEmpty(serverPushEventMessage.data)) {
                        try {
                            extrasJson.put("extras"
                                , serverPushEventMessage.data == null ? "" : serverPushEventMessage.data);
                        } catch (Exception e) {}
                    }

                    GamebaseEventHandlerManager.notifyAllHandlers(
                        new GamebaseEventMessage(event, extrasJson.toString()));


                    // Global handlers are notified before the registered ServerPushEvents.
                    dispatchEventMessage(serverPushEventMessage);
                }
            });
        }
    };


}
