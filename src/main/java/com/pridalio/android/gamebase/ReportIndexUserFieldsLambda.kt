/*
 * Curried report step that ignores the given user fields and always returns
 * LogLevelSpecificUserFields.instance.
 */
package com.pridalio.android.gamebase

internal class ReportIndexUserFieldsLambda : (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit {
    override fun invoke(fields: Map<String, Any>) = LogLevelSpecificUserFields.instance
    companion object {
        val instance = ReportIndexUserFieldsLambda()
    }
}
