// Stand-in for the AppLovin MAX ad SDK, which is not rebuilt here: ads always load at once and show as displayed then hidden.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	public interface SdkInitializationListener {
		void onSdkInitialized(AppLovinSdkConfiguration configuration);
	}

	private static final AppLovinSdk instance = new AppLovinSdk();

	public static AppLovinSdk getInstance(Context context) {
		return instance;
	}

	public void setMediationProvider(String provider) {
	}

	/**
	 * Calls back before returning, unlike the SDK.
	 */
	public static void initializeSdk(Context context, SdkInitializationListener listener) {
		listener.onSdkInitialized(new AppLovinSdkConfiguration());
	}
}
