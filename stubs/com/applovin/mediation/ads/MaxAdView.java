// Stand-in for the AppLovin MAX ad SDK, which is not rebuilt here: ads always load at once and show as displayed then hidden.
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

/**
 * The banner: an empty view.
 */
public class MaxAdView extends View {
	private MaxAdViewAdListener listener;

	public MaxAdView(String adUnitId, Context context) {
		super(context);
	}

	public void setListener(MaxAdViewAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		// Calls back at once, unlike the SDK.
		if (listener != null)
			listener.onAdLoaded(new MaxAd());
	}

	public void destroy() {
		listener = null;
	}
}
