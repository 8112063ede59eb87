/*
 * Holds fixed boolean flags parsed from literal strings; the network-check flag, the only true
 * one, gates the banner load on the location screen.
 */
package com.jaldetia.hourlyforecast.realtime.weather;

/**
 * App-wide feature flags.
 */
public final class FeatureFlags {

	public static final boolean IS_DEBUG_BUILD = Boolean.parseBoolean("false");
	public static final boolean IS_TEST_MODE = Boolean.parseBoolean("false");

	public static final boolean IS_NETWORK_CHECK_ENABLED = Boolean.parseBoolean("true");
	public static final boolean IS_PREMIUM = Boolean.parseBoolean("false");


}
