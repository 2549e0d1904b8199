/*
 * Builds the "transferAccountWithIdPLogin" gateway request. Like the provider login, it carries no
 * access token, and it adds an "account" payload holding the transfer id and password.
 */
package com.pridalio.android.gamebase.auth.request;

import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;

import java.util.HashMap;

public final class TransferAccountWithIdPLoginRequest extends GatewayRequest {

    public TransferAccountWithIdPLoginRequest(final String accountId, final String accountPassword,
            final AuthProviderConfiguration providerConfiguration, final AuthProviderCredential providerCredential,
            final String serverApiVersion,
            final String appId) {
        super("transferAccountWithIdPLogin", null, serverApiVersion, appId);
        putPayload("idPInfo", buildIdPInfo(providerConfiguration, providerCredential));
        putPayload("member", buildDeviceInfo());
        // The anonymous HashMap subclass fills itself in an instance initializer that captures
        // accountId and accountPassword. Both are stored as given, with no null or empty check.
        putPayload("account", new HashMap<String, String>() {
            {
                put("id", accountId);
                put("password", accountPassword);
            }
        });
    }
}
