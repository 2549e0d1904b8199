package com.pridalio.android.gamebase;

/**
 * <p>
 *     Gamebase SDK version. <br>
 * </p>
 * 
 * @hide
 */
public class GamebaseVersion {
	/**
	 * Kept as a compile-time constant, so the value is inlined into any class that reads it.
	 */
	public static final String SDK_VERSION = "2.24.0";
}
