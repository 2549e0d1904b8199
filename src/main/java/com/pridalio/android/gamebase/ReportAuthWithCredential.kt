/*
 * Reports an auth result from a credential map by currying the exception, credential, provider key
 * and internal report. It builds fields with the provider name under the given key, the whole
 * credential and its thirdIdPCode. It then passes them to reportIndexWithException with the "Auth"
 * category.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

internal class ReportAuthWithCredential : (GamebaseException?) -> ((Map<String, Any?>?) -> ((String) -> ((GamebaseInternalReport) -> ((String) -> ((String) -> Unit))))) {
    override fun invoke(e: GamebaseException?): (Map<String, Any?>?) -> ((String) -> ((GamebaseInternalReport) -> ((String) -> ((String) -> Unit)))) {
        return {
            credential ->
            {
                providerKey ->
                {
                        internalReport ->
                    val providerName: String = if (credential != null) credential["provider_name"].toString() else ""
                    val fields: HashMap<String, Any> = hashMapOf(providerKey to providerName)
                    credential?.let { fields.putAll(hashMapOf("GBCredential" to it)) }

                    // A non-null credential always adds GBLoginThirdIDPCode, as "null" when the
                    // key is absent.
                    credential?.let { it["thirdIdPCode"].toString() }?.let {
                        fields.putAll(hashMapOf("GBLoginThirdIDPCode" to it))
                    }

                    // Remaining arguments are the sub category and the stability code body.
                    reportIndexWithException(e)(internalReport)(fields)("Auth")
                }
            }
        }
    }

    companion object {
        val instance = ReportAuthWithCredential()
    }
}
