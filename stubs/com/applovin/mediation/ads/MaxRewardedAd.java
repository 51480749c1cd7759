// Stand-in for the AppLovin MAX ad SDK, which is not rebuilt here: ads always load at once and show as displayed then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Never rewards, unlike the SDK.
 */
public class MaxRewardedAd extends MaxInterstitialAd {
	private MaxRewardedAd(String adUnitId, Activity activity) {
		super(adUnitId, activity);
	}

	public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
		return new MaxRewardedAd(adUnitId, activity);
	}

	public void setListener(MaxRewardedAdListener listener) {
		super.setListener(listener);
	}
}
