/*
 * Stand-in for the MoPub ad SDK's consent change callback (an ad service, not rebuilt here).
 */
package com.mopub.common.privacy;

public interface ConsentStatusChangeListener {
	void onConsentStateChange(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus,
			boolean canCollectPersonalInformation);
}
