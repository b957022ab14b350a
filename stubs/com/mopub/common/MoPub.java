/*
 * Stand-in for the MoPub ad SDK's entry point (an ad service, not rebuilt here): only the
 * members that FutbolTVActivity calls. No ad network is reached.
 */
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {

	private static PersonalInfoManager sPersonalInfoManager;

	/**
	 * Creates the PersonalInfoManager at once and reports the end of the initialisation
	 * afterwards on the main thread, as the SDK does it asynchronously.
	 */
	public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
			final SdkInitializationListener sdkInitializationListener) {
		Log.d("MoPub", "initializeSdk ad unit: " + sdkConfiguration.getAdUnitId());
		sPersonalInfoManager = new PersonalInfoManager();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sdkInitializationListener != null) {
					sdkInitializationListener.onInitializationFinished();
				}
			}
		});
	}

	public static PersonalInfoManager getPersonalInformationManager() {
		return sPersonalInfoManager;
	}
}
