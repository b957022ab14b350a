/*
 * Stand-in for the MoPub ad SDK's configuration (an ad service, not rebuilt here): it keeps the
 * ad unit that FutbolTVActivity sets; the log level is accepted and not kept.
 */
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public class SdkConfiguration {

	private final String mAdUnitId;

	private SdkConfiguration(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	String getAdUnitId() {
		return mAdUnitId;
	}

	public static class Builder {
		private final String mAdUnitId;

		public Builder(String adUnitId) {
			mAdUnitId = adUnitId;
		}

		/** The stand-in logs through android.util.Log whatever the level. */
		public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
			return this;
		}

		public SdkConfiguration build() {
			return new SdkConfiguration(mAdUnitId);
		}
	}
}
