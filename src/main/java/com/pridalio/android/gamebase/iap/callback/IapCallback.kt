/*
 * Marker supertype shared by the in-app purchase callback interfaces.
 */
package com.pridalio.android.gamebase.iap.callback

interface IapCallback {}
