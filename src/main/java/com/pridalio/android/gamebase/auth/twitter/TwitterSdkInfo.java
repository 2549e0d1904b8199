/*
 * Holds a fixed version string, VERSION, for this Twitter package.
 */
package com.pridalio.android.gamebase.auth.twitter;

public class TwitterSdkInfo {
    public static final String VERSION = "2.24.0";
}
