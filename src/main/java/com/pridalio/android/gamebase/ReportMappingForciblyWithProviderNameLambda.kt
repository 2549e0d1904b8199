/*
 * Matches the credential variant but sends the fields to reportAuthWithProviderName. The curried
 * order is exception, mapping key, provider name, then credential info.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

internal class ReportMappingForciblyWithProviderNameLambda : (GamebaseException?) -> (String?) -> (String) -> (Map<String, Any>?) -> (String) -> (GamebaseInternalReport) -> (String) -> (String) -> Unit {
    override fun invoke(gbException: GamebaseException?) = { forcingMappingKey: String? ->
        { authProvider: String ->
            { credentialInfo: Map<String, Any>? ->
                val userFields = reportFields("GBForcingMappingKey" to "$forcingMappingKey")
                credentialInfo?.let { info ->
                    userFields.putAll(info.mapValues { "${it.value}" })
                }
                // The provider name is applied before the fields, following
                // reportAuthWithProviderName's curried order.
                reportAuthWithProviderName(gbException)(authProvider)(userFields)
            }
        }
    }

    companion object {
        val instance = ReportMappingForciblyWithProviderNameLambda()
    }
}
