/*
 * Builds user fields for a forced-mapping auth report and passes them to reportAuthWithCredential.
 * The curried order is exception, mapping key, then credential info.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

internal class ReportMappingForciblyWithCredentialLambda : (GamebaseException?) -> (String?) -> (Map<String, Any>?) -> (String) -> (GamebaseInternalReport) -> (String) -> (String) -> Unit {
    override fun invoke(gbException: GamebaseException?) = { forcingMappingKey: String? ->
        { credentialInfo: Map<String, Any>? ->
            val userFields = reportFields("GBForcingMappingKey" to "$forcingMappingKey")
            credentialInfo?.let { info ->
                userFields.putAll(info.mapValues { "${it.value}" })
            }
            reportAuthWithCredential(gbException)(userFields)
        }
    }

    companion object {
        val instance = ReportMappingForciblyWithCredentialLambda()
    }
}
