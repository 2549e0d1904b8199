/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.pridalio.android.gamebase.loading

class Placeholder
