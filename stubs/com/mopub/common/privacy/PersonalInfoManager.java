/*
 * Stand-in for the MoPub ad SDK's consent manager (an ad service, not rebuilt here). No dialog
 * is drawn: showing it records a "no" (no personal data), which is what a user who declines
 * gives, and tells every subscribed listener.
 */
package com.mopub.common.privacy;

import java.util.ArrayList;
import java.util.List;

public class PersonalInfoManager {

	private boolean mGdprApplies = false;
	private ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;
	private final List<ConsentStatusChangeListener> mListeners = new ArrayList<ConsentStatusChangeListener>();

	public void forceGdprApplies() {
		mGdprApplies = true;
	}

	public boolean shouldShowConsentDialog() {
		return mGdprApplies && mConsentStatus == ConsentStatus.UNKNOWN;
	}

	public void loadConsentDialog(ConsentDialogListener consentDialogListener) {
		consentDialogListener.onConsentDialogLoaded();
	}

	public void showConsentDialog() {
		ConsentStatus oldConsentStatus = mConsentStatus;
		mConsentStatus = ConsentStatus.EXPLICIT_NO;
		for (ConsentStatusChangeListener listener : new ArrayList<ConsentStatusChangeListener>(mListeners)) {
			listener.onConsentStateChange(oldConsentStatus, mConsentStatus, false);
		}
	}

	public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
		mListeners.add(listener);
	}
}
