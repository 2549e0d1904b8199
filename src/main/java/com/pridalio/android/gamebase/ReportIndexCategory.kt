/*
 * Final step of an index report: given the sub category and stability code body, it forms this
 * category's stability code, merges the field groups, and sends everything to the internal report
 * at the chain's log level.
 */
package com.pridalio.android.gamebase

internal class ReportIndexCategory(
    private val outer: ReportIndexUserFields,
    private val category: String
) : (String?) -> ((String) -> Unit) {
    override fun invoke(subCategory1: String?): (String) -> Unit {
        return {
            stabilityCodeBody ->
            val stabilityCode = outer.outer.outer.getStabilityCodeFunc(stabilityCodeBody)(category)
            val subCategoryMap = subCategory1?.let {
                hashMapOf("GBSubCategory1" to it)
            } ?: hashMapOf()
            val internalReportVersion = hashMapOf("GBInternalReportVersion" to outer.outer.internalReport.appKeyVersion)

            // Each plus lets later keys replace earlier ones, so exception fields and the report
            // version win any clash.
            val detailData = fixedFields
                .plus(stabilityFields(stabilityCode))
                .plus(outer.userFields)
                .plus(subCategoryMap)
                .plus(gbExceptionFields(outer.outer.outer.outer.outer.gbException))
                .plus(internalReportVersion)

            outer.outer.internalReport.report(outer.outer.outer.outer.logLevel, category, stabilityCode, detailData)
        }
    }
}
