/*
 * Stand-in for the MoPub ad SDK's banner (an ad service, not rebuilt here): a plain view that
 * layouts can hold. With no ad network here, a request is logged and answered with no fill.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

	private String mAdUnitId;
	private String mKeywords;
	private boolean mAutorefreshEnabled;
	private BannerAdListener mBannerAdListener;

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAutorefreshEnabled(boolean enabled) {
		mAutorefreshEnabled = enabled;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		mBannerAdListener = listener;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setKeywords(String keywords) {
		mKeywords = keywords;
	}

	public void loadAd() {
		Log.d("MoPub", "loadAd ad unit: " + mAdUnitId + " keywords: " + mKeywords
				+ " autorefresh: " + mAutorefreshEnabled);
		if (mBannerAdListener != null) {
			mBannerAdListener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
		}
	}

	public void destroy() {
		mBannerAdListener = null;
		removeAllViews();
	}

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}
}
