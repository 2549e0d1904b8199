/*
 * Holds the user id and access token of a login; from reads them out of the "member" and "token"
 * objects of the response body.
 */
package com.pridalio.android.gamebase.auth.data;

import com.pridalio.android.gamebase.base.ValueObject;

import org.json.JSONObject;

/**
 * The server's login answer: the Gamebase user id and the access token later requests carry.
 */
public class AuthToken extends ValueObject {
    private final String userId;
    private final String accessToken;

    public AuthToken(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public static AuthToken from(JSONObject body) {
        JSONObject member = body.optJSONObject("member");
        JSONObject token = body.optJSONObject("token");
        // A missing object or key gives null for that value instead of an exception; a body
        // without "token" gives a null access token.
        return new AuthToken(member != null ? member.optString("userId", null) : null,
                token != null ? token.optString("accessToken", null) : null);
    }

    public String getUserId() { return userId; }
    public String getAccessToken() { return accessToken; }
}
