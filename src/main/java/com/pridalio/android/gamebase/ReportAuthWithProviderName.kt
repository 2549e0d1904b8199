/*
 * Adapts a provider name to ReportAuthWithCredential by folding it into the credential map under
 * provider_name, with every credential value turned into a string, and returns the chain that
 * still wants the provider key and internal report.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

internal class ReportAuthWithProviderName : (GamebaseException?) -> ((String) -> ((Map<String, Any?>?) -> ((String) -> ((GamebaseInternalReport) -> ((String) -> ((String) -> Unit)))))) {
    override fun invoke(e: GamebaseException?): (String) -> ((Map<String, Any?>?) -> ((String) -> ((GamebaseInternalReport) -> ((String) -> ((String) -> Unit))))) {
        return {
            authProvider ->
            {
                credential ->
                val fields: HashMap<String, String> = hashMapOf("provider_name" to authProvider)
                val otherMap: Map<String, String>? = credential?.mapValues { it.value.toString() }
                // Credential entries go in after the name, so a credential's own provider_name
                // replaces authProvider; a null credential adds nothing.
                fields.putAll(otherMap ?: mapOf())

                ReportAuthWithCredential.instance(e)(fields)
            }
        }
    }

    companion object {
        val instance = ReportAuthWithProviderName()
    }
}
