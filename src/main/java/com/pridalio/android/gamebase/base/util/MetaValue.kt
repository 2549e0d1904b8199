/*
 * Typed request and result for one manifest meta-data entry: a boolean, a string, or MissingValue.
 */
package com.pridalio.android.gamebase.base.util

sealed class MetaValue(val name: String, val type: String) {

    class BooleanValue(name: String, val value: Boolean = false) : MetaValue(name, "bool")
    class StringValue(name: String, val value: String = "") : MetaValue(name, "string")
    object MissingValue : MetaValue("", "")

}
