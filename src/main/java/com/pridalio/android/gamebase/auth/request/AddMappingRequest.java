/*
 * Builds the "addMapping" gateway request, which links an identity provider login to an existing
 * user. The user id and forcing flag go in as parameters, and the provider credentials and this
 * device's details go in as payload.
 */
package com.pridalio.android.gamebase.auth.request;

import com.pridalio.android.gamebase.base.ValidationUtil;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;

public final class AddMappingRequest extends GatewayRequest {

    public AddMappingRequest(final String userId, final String accessToken, final boolean isForcing,
            final AuthProviderConfiguration authProviderConfiguration, final AuthProviderCredential authProviderCredential,
            final String serverApiVersion, final String appId) {
        super("addMapping", accessToken, serverApiVersion,  appId);
        // userId is checked for null before anything is stored. The other parameters are put as
        // given.
        ValidationUtil.checkNotNull(userId, "userId");
        putParameter("userId", userId);
        putParameter("forcing", isForcing);
        putPayload("idPInfo", buildIdPInfo(authProviderConfiguration, authProviderCredential));
        putPayload("member", buildDeviceInfo());
    }

    /**
     * Same as the first constructor, but it also sends forcingMappingKey. That key is put as
     * given, with no null check, unlike userId.
     */
    public AddMappingRequest(final String userId, final String accessToken, final boolean isForcing, final String forcingMappingKey,
            final AuthProviderConfiguration authProviderConfiguration, final AuthProviderCredential authProviderCredential,
            final String serverApiVersion, final String appId) {
        super("addMapping", accessToken, serverApiVersion, appId);
        ValidationUtil.checkNotNull(userId, "userId");
        putParameter("userId", userId);
        putParameter("forcing", isForcing);
        putParameter("forcingMappingKey", forcingMappingKey);
        putPayload("idPInfo", buildIdPInfo(authProviderConfiguration, authProviderCredential));
        putPayload("member", buildDeviceInfo());
    }
}
