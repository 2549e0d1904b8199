/*
 * Compile-time constants giving this module's package name, build type and version name, with the
 * debug flag off.
 */
package com.pridalio.android.gamebase.auth.twitter;

public final class TwitterBuildInfo {

    public static final String PACKAGE_NAME = "com.pridalio.android.gamebase.auth.twitter";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.24.0";

    public static final boolean DEBUG = false;
}
