/*
 * Wraps the verify_credentials JSON as a profile and stores its id as a string, so getUserId can
 * cast the value directly.
 */
package com.pridalio.android.gamebase.auth.twitter;

import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.log.Logger;

import java.util.Map;

public class TwitterProfile extends AuthProviderProfile {
    public TwitterProfile(Map<String, Object> map) {
        super(map);
        // A numeric id such as 12345 is stored as the string 12345. A missing id leaves getUserId
        // returning null.
        if (map.get("id") != null) {
            put("id", String.valueOf(map.get("id")));
        }
    }

    @Override
    public String getUserId() {
        if (get("id") == null) {
            Logger.d("AuthTwitterProfile", "UserId is null");
            return null;
        }
        return (String) get("id");
    }

    public TwitterProfile(String userId) {
        put("id", userId);
    }
}
