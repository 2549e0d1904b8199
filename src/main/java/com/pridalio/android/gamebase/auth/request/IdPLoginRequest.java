/*
 * Builds the "idPLogin" gateway request. It carries no access token and sends only the provider
 * and device payloads built by GatewayRequest.
 */
package com.pridalio.android.gamebase.auth.request;

import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;

public final class IdPLoginRequest extends GatewayRequest {

    public IdPLoginRequest(final AuthProviderConfiguration providerConfiguration, final AuthProviderCredential providerCredential,
            final String serverApiVersion,
            final String appId) {
        super("idPLogin", null, serverApiVersion, appId);
        putPayload("idPInfo", buildIdPInfo(providerConfiguration, providerCredential));
        putPayload("member", buildDeviceInfo());
    }
}
