package com.pridalio.android.gamebase.websocket;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One JSON text message from the server. An answer carries the request's "id", a "header"
 * {"isSuccessful", "resultCode", "resultMessage"} and, beside them, the body's fields:
 * {"id": "...", "header": {...}, "member": {...}, ...}. A message with no pending id is a server push:
 * {"pushKey", "pushType", "pushData", "pushEvent", "immediate", "displayed", "popup", "showToast", "extras": {...}}.
 */
public class WebSocketResponse {
    private final String message;
    private final JSONObject json;
    private final JSONObject header;
    private final JSONObject body;

    public WebSocketResponse(String message) throws JSONException {
        this.message = message;
        // Throws JSONException unless the message is a JSON object; the client then logs and drops
        // it.
        this.json = new JSONObject(message);
        JSONObject header = json.optJSONObject("header");
        // A missing header becomes empty, so isSuccess is false, the result code 0 and the message
        // "".
        this.header = header != null ? header : new JSONObject();
        // Parsed a second time, so removing id and header leaves json whole for getRequestId and
        // the push getters.
        this.body = new JSONObject(message);
        body.remove("id");
        body.remove("header");
    }

    /** The id of the request this answers; null for a push. */
    public String getRequestId() {
        return text("id");
    }

    public boolean isSuccess() {
        return header.optBoolean("isSuccessful");
    }

    private int getResultCode() {
        return header.optInt("resultCode");
    }

    public String getResultMessage() {
        return header.optString("resultMessage");
    }

    /** The server's failure as an exception of the caller's domain, with the server's result code. */
    public GamebaseException toException(String domain, String apiName) {
        // The code is the server's resultCode, or 0 when the header lacks it.
        return GamebaseError.newErrorWithAppendMessage(domain, getResultCode(),
                apiName + " failed: " + getResultMessage());
    }

    /** The body: the message without its id and header. */
    public String bodyJson() {
        return body.toString();
    }

    public String getMessage() {
        return message;
    }

    public String getPushKey() {
        return text("pushKey");
    }

    public String getPushType() {
        return text("pushType");
    }

    public String getPushData() {
        return text("pushData");
    }

    public String getPushEvent() {
        return text("pushEvent");
    }

    public boolean isImmediate() {
        return json.optBoolean("immediate");
    }

    public boolean isDisplayed() {
        return json.optBoolean("displayed");
    }

    public boolean isPopup() {
        return json.optBoolean("popup");
    }

    public boolean isShowToast() {
        return json.optBoolean("showToast");
    }

    /** The push's "extras" object as a map (nested objects stay JSONObject); empty when there is none. */
    public Map<String, Object> getExtras() {
        Map<String, Object> extras = new HashMap<>();
        JSONObject object = json.optJSONObject("extras");
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // opt keeps raw values: nested objects stay JSONObject, arrays JSONArray, and a
                // JSON null is JSONObject.NULL.
                extras.put(key, object.opt(key));
            }
        }
        return extras;
    }

    /** The push's "extras" as the JSON text it came in. */
    public String getRawExtras() {
        return text("extras");
    }

    private String text(String key) {
        // isNull is true for both an absent key and a JSON null, giving null. Otherwise optString
        // gives the value as text, so an object comes back as its JSON.
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public String toString() {
        return message;
    }
}
