/*
 * Holds one server push message as a value that cannot change after it is built. The key, type,
 * data and event must be given when the Builder is made; the four flags and the two forms of the
 * extras are optional setters. build copies every Builder field into a final field. Only type and
 * rawExtras have getters here, and ServerPushEventResolver reads those two to make its
 * ServerPushEventMessage.
 */
package com.pridalio.android.gamebase.serverpush;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.Map;

/**
 * A message the server pushed over the websocket, as GamebaseWebSocketManager reads it. Its text
 * form (toString) is the JSON of its fields.
 */
public class ServerPushData extends ValueObject {
    private final String key;
    private final String type;
    private final String data;
    private final String event;
    private final boolean immediate;
    private final boolean displayed;
    private final boolean popup;
    private final boolean showToast;
    private final Map<String, Object> extras;
    private final String rawExtras;

    /**
     * Field-by-field copy of the Builder; the extras map is assigned by reference, so changes
     * later made to that same map show through.
     */
    private ServerPushData(Builder builder) {
        key = builder.key;
        type = builder.type;
        data = builder.data;
        event = builder.event;
        immediate = builder.immediate;
        displayed = builder.displayed;
        popup = builder.popup;
        showToast = builder.showToast;
        extras = builder.extras;
        rawExtras = builder.rawExtras;
    }

    public String getType() {
        return type;
    }

    /** The extras as the server sent them (JSON text). */
    public String getRawExtras() {
        return rawExtras;
    }

    public static class Builder {
        private final String key;
        private final String type;
        private final String data;
        private final String event;
        /**
         * The flags stay false, and the extras null, when their setters are never called.
         */
        private boolean immediate;
        private boolean displayed;
        private boolean popup;
        private boolean showToast;
        private Map<String, Object> extras;
        private String rawExtras;

        /**
         * The four values are taken as given; a null stays null.
         */
        public Builder(String pushKey, String pushType, String pushData, String pushEvent) {
            key = pushKey;
            type = pushType;
            data = pushData;
            event = pushEvent;
        }

        public Builder setImmediate(boolean immediate) {
            this.immediate = immediate;
            return this;
        }

        public Builder setDisplayed(boolean displayed) {
            this.displayed = displayed;
            return this;
        }

        public Builder setPopup(boolean popup) {
            this.popup = popup;
            return this;
        }

        public Builder setShowToast(boolean showToast) {
            this.showToast = showToast;
            return this;
        }

        public Builder setExtras(Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRawExtras(String rawExtras) {
            this.rawExtras = rawExtras;
            return this;
        }

        /**
         * Each call makes a new ServerPushData, so one Builder can build several equal messages.
         */
        public ServerPushData build() {
            return new ServerPushData(this);
        }
    }
}
