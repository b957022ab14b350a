/*
 * Stand-in for the MoPub ad SDK's logger (an ad service, not rebuilt here): only the level that
 * FutbolTVActivity names.
 */
package com.mopub.common.logging;

public class MoPubLog {
	public enum LogLevel { DEBUG }
}
