// Stand-in for the AppLovin MAX ad SDK, which is not rebuilt here: ads always load at once and show as displayed then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
	protected MaxAdListener listener;
	protected boolean ready;

	public MaxInterstitialAd(String adUnitId, Activity activity) {
	}

	public void setListener(MaxAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		ready = true;
		if (listener != null)
			listener.onAdLoaded(new MaxAd());
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Shown and hidden at once, unlike the SDK.
	 */
	public void showAd() {
		ready = false;
		if (listener != null) {
			listener.onAdDisplayed(new MaxAd());
			listener.onAdHidden(new MaxAd());
		}
	}

	public void destroy() {
		listener = null;
		ready = false;
	}
}
