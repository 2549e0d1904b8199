package com.pridalio.android.gamebase.websocket;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One request to the server. It goes as one JSON text message:
 * {"id", "productId", "apiId", "apiVersion", "appId", "accessToken", "parameters": {...}, "payload": {...}}.
 * Parameter and payload values are JSON values: String, Number, Boolean, Map, Collection, JSONObject or null.
 */
public class WebSocketRequest {
    /**
     * Fixed for the object's life, so sending the same object again reuses its id.
     */
    private final String requestId = UUID.randomUUID().toString();
    private final String productId;
    private final String apiId;
    private final String apiVersion;
    private final String appId;
    private final String accessToken;
    private final int maxRetry;
    private int retryCount;
    /**
     * HashMaps: putting a key again replaces its value, and key order in the JSON is not fixed.
     */
    private final Map<String, Object> parameters = new HashMap<>();
    private final Map<String, Object> payload = new HashMap<>();

    public WebSocketRequest(String productId, String apiId, String apiVersion, String appId,
            String accessToken, int maxRetry) {
        this.productId = productId;
        this.apiId = apiId;
        this.apiVersion = apiVersion;
        this.appId = appId;
        this.accessToken = accessToken;
        this.maxRetry = maxRetry;
    }

    public void putParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public void putPayload(String key, Object value) {
        payload.put(key, value);
    }

    public String getRequestId() {
        return requestId;
    }

    /** The API this request calls; also the name error reports give it. */
    public String getRequestName() {
        return apiId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * With maxRetry 5, this holds for counts 0 to 4 and turns false after five increaseRetryCount
     * calls.
     */
    public boolean canRetry() {
        return retryCount < maxRetry;
    }

    public void increaseRetryCount() {
        retryCount++;
    }

    /** The message sent for this request. */
    public String toJsonString() throws JSONException {
        // WebSocketClient.request catches whatever this throws and reports it as error 110.
        return new JSONObject()
                .put("id", requestId)
                .put("productId", productId)
                .put("apiId", apiId)
                .put("apiVersion", apiVersion)
                .put("appId", appId)
                .put("accessToken", accessToken)
                .put("parameters", new JSONObject(parameters))
                .put("payload", new JSONObject(payload))
                .toString();
    }
}
