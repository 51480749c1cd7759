// Stand-in for the AppLovin MAX ad SDK, which is not rebuilt here: ads always load at once and show as displayed then hidden.
package com.applovin.mediation;

public interface MaxAdListener {
	void onAdLoaded(MaxAd ad);
	void onAdLoadFailed(String adUnitId, MaxError error);
	void onAdDisplayed(MaxAd ad);
	void onAdDisplayFailed(MaxAd ad, MaxError error);
	void onAdHidden(MaxAd ad);
	void onAdClicked(MaxAd ad);
}
