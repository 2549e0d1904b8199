/*
 * Drives add-mapping and account transfer through the core against the test server. Each test
 * registers its own IdP and transfer accounts on the server. Both tests start and then log out, so
 * their first call runs with no user.
 */
package com.pridalio.android.gamebase.auth

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseTestSupport.await
import com.pridalio.android.gamebase.GamebaseTestSupport.logOut
import com.pridalio.android.gamebase.GamebaseTestSupport.login
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.auth.data.AuthToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Add mapping and account transfer through the core, on the game-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private val core = GamebaseCore.getInstance()

    /** A facebook credential the stand-in's IdP vouches for. */
    private fun facebook(idPUserId: String): Map<String, Any> {
        // The account is registered on every call. Its token is built from the id, so repeated
        // calls for the same id give the same credential.
        server.addIdPAccount("facebook", "fb-token-$idPUserId", idPUserId)
        return mapOf("provider_name" to "facebook", "access_token" to "fb-token-$idPUserId")
    }

    @Test
    fun addMappingJoinsAnIdPAccountAndMovesAnotherUsersOnlyWithItsForcingKey() {
        start()
        logOut()
        // With nobody logged in, mapping fails with code 2.
        assertEquals(2, await<AuthToken> { core.addMappingWithCredential(facebook("fb-1"), it) }.second!!.code)

        login("idp-map-other")
        // fb-1 belongs to no user yet, so it maps to the logged-in user.
        assertNull(await<AuthToken> { core.addMappingWithCredential(facebook("fb-1"), it) }.second)
        val user = login("idp-map-user")
        // fb-1 now belongs to the earlier user. The server refuses with 409 and puts a forcing key
        // in the error's extras, which the forced call then needs.
        val refused = await<AuthToken> { core.addMappingWithCredential(facebook("fb-1"), it) }.second!!
        assertEquals(409, refused.code)
        val key = refused.toJson().getJSONObject("extras").getString("forcingMappingKey")
        val (mapped, error) = await<AuthToken> { core.addMappingForciblyWithCredential(facebook("fb-1"), key, it) }
        assertNull(error)
        assertEquals(user.userId, mapped!!.userId)
        // A facebook login now lands on the user that forced the mapping.
        assertEquals(user.userId, await<AuthToken> { core.loginWithCredential(facebook("fb-1"), it) }.first!!.userId)
    }

    @Test
    fun aTransferLogsInAsTheAccountsUserOnlyWithItsPassword() {
        start()
        val user = login("idp-transfer")
        server.addTransferAccount("transfer-1", "secret", user.userId)
        logOut()
        // A wrong password gives 401 and leaves no one logged in.
        assertEquals(401, await<AuthToken> { core.transferAccountWithIdPLogin("transfer-1", "wrong", facebook("fb-t"), it) }.second!!.code)
        assertNull(Gamebase.getUserID())
        // With the right password the result is the transfer account's user, and its access token
        // becomes the core's current one.
        val (token, error) = await<AuthToken> { core.transferAccountWithIdPLogin("transfer-1", "secret", facebook("fb-t"), it) }
        assertNull(error)
        assertEquals(user.userId, token!!.userId)
        assertEquals(token.accessToken, Gamebase.getAccessToken())
    }
}
