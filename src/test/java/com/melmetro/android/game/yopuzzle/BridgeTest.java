package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.constants.ConfigStore;
import app.constants.JsBridge;
import app.constants.StringIds;
import app.constants.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends Harness {
	private JsBridge bridge() throws Exception {
		return (JsBridge) field(activity, "uiMessenger");
	}

	private Intent nextIntent() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void settingsWrittenByThePageAreReadBackAfterANewStart() throws Exception {
		start();
		bridge().cfg_set_bool("b", true);
		bridge().cfg_set_int("i", 7);
		bridge().cfg_set_long("l", 1L << 40);
		bridge().cfg_set_str("s", "text");
		controller.pause().stop().destroy();
		setStatic(ConfigStore.class, "instance", null);
		start();
		assertTrue(bridge().cfg_get_bool("b", false));
		assertEquals(7, bridge().cfg_get_int("i", 0));
		assertEquals(1L << 40, bridge().cfg_get_long("l", 0));
		assertEquals("text", bridge().cfg_get_str("s", null));
		assertEquals("none", bridge().cfg_get_str("unset", "none"));
	}

	@Test
	public void devicePackageVersionPlatformAndPriceAnswerFromTheApp() throws Exception {
		start();
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), bridge().get_device_id());
		assertEquals("com.melmetro.android.game.yopuzzle", bridge().get_pkg_name());
		assertEquals(1, bridge().get_ver_code());
		assertEquals(0, bridge().get_platform());
		assertEquals(0, bridge().get_price());
	}

	@Test
	public void aChallengeWithBadArgumentsIsDroppedAndAGoodOneAsksThenStarts() throws Exception {
		start();
		JsBridge js = bridge();
		js.challenge_master("7", "Album", 0, 4, 0, 3, 3, 0, 0, 0, 0);
		js.challenge_master("7", "Album", 5, 0, 0, 3, 3, 0, 0, 0, 0);
		js.challenge_master("7", "Album", 5, 9, 0, 3, 3, 0, 0, 0, 0);
		js.challenge_master("7", "Album", 5, 4, -1, 3, 3, 0, 0, 0, 0);
		js.challenge_master("7", "Album", 5, 4, 3, 3, 3, 0, 0, 0, 0);
		js.challenge_master("7", "Album", 5, 4, 2, 0, 3, 0, 0, 0, 0);
		js.challenge_master("7", "Album", 5, 4, 2, 3, 0, 0, 0, 0, 0);
		idle();
		assertNull(dialog());

		js.challenge_master("7", "Album", 5, 4, 2, 3, 3, 0, 0, 0, 0);
		idle();
		press(dialog(), 2);
		assertEquals(4, screen());
	}

	@Test
	public void albumsAndBottlesReachTheRequestHandler() throws Exception {
		start();
		bridge().selected_album("", "Favorites", 1);
		bridge().selected_album("-2", "", 1);
		bridge().selected_album("-6", "Favorites", 1);
		bridge().selected_album("7", "Album", 0);
		idle();
		assertEquals(0, screen());
		bridge().selected_album("-2", "Favorites", 1);
		idle();
		assertEquals(6, screen());

		bridge().selected_bottle("pkg", "Bottle", 0, 3, 3, 0, 0, 0, 0);
		bridge().selected_bottle("pkg", "Bottle", 4, 0, 3, 0, 0, 0, 0);
		idle();
		assertNull(dialog());
		bridge().selected_bottle("pkg", "Bottle", 4, 3, 3, 0, 0, 0, 0);
		idle();
		assertEquals(activity.getString(StringIds.locked_message),
				((android.widget.TextView) dialog().findViewById(ViewIds.messageTextId)).getText().toString());
	}

	@Test
	public void shareReviewToastAndSignInGoThroughTheActivity() throws Exception {
		start();
		bridge().share_game();
		idle();
		Intent share = nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		bridge().review_game();
		idle();
		assertEquals("market://details?id=com.melmetro.android.game.yopuzzle", nextIntent().getDataString());
		assertTrue(ConfigStore.getInstance().rated);

		bridge().show_toast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		Handler handler = (Handler) field(activity, "handler");
		bridge().on_signin();
		bridge().on_signout();
		assertTrue(handler.hasMessages(11) && handler.hasMessages(12));
		idle();
		assertFalse(handler.hasMessages(11) || handler.hasMessages(12));
	}

	@Test
	public void thePageShowsAnInterstitialOrARewardedAd() throws Exception {
		start();
		MaxInterstitialAd interstitial = (MaxInterstitialAd) field(activity, "interstitialAd");
		MaxRewardedAd rewarded = (MaxRewardedAd) field(activity, "rewardedAd");
		final int[] rewardedShown = {0};
		rewarded.setListener(new MaxRewardedAdListener() {
			public void onAdLoaded(MaxAd ad) { }
			public void onAdLoadFailed(String id, MaxError e) { }
			public void onAdDisplayed(MaxAd ad) { rewardedShown[0]++; }
			public void onAdDisplayFailed(MaxAd ad, MaxError e) { }
			public void onAdHidden(MaxAd ad) { }
			public void onAdClicked(MaxAd ad) { }
			public void onUserRewarded(MaxAd ad, MaxReward r) { }
			public void onRewardedVideoStarted(MaxAd ad) { }
			public void onRewardedVideoCompleted(MaxAd ad) { }
		});
		bridge().show_rad(0);
		idle();
		assertEquals(1, rewardedShown[0]);
		assertTrue(interstitial.isReady());

		bridge().show_rad(0);
		idle();
		assertFalse(interstitial.isReady());
		interstitial.loadAd();
		bridge().show_iad(0);
		idle();
		assertFalse(interstitial.isReady());
	}

	@Test
	public void interstitialsWaitLongerEachTimeThenStartOver() throws Exception {
		start();
		MaxInterstitialAd interstitial = (MaxInterstitialAd) field(activity, "interstitialAd");
		Handler handler = (Handler) field(activity, "handler");
		long now = System.currentTimeMillis() / 1000L;
		int[] delays = {120, 180, 240, 300, 360, 120};
		for (int i = 0; i < delays.length - 1; i++) {
			assertEquals(delays[i], field(activity, "adDelaySeconds"));
			setField("lastAdTime", now - delays[i] + 5);
			handler.sendEmptyMessage(80);
			idle();
			assertTrue(interstitial.isReady());
			setField("lastAdTime", now - delays[i] - 1);
			handler.sendEmptyMessage(80);
			idle();
			assertFalse(interstitial.isReady());
			interstitial.loadAd();
		}
		assertEquals(120, field(activity, "adDelaySeconds"));
	}

	private void setField(String name, long value) throws Exception {
		java.lang.reflect.Field f = YoPuzzle.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(activity, value);
	}

	@Test
	public void theBannerSitsBelowTheScreensAndHidesWhilePlaying() throws Exception {
		start();
		MaxAdView banner = (MaxAdView) field(activity, "bannerAd");
		ViewGroup column = (ViewGroup) banner.getParent();
		assertSame(screens(), column.getChildAt(0));
		assertSame(banner, column.getChildAt(1));
		assertEquals(View.VISIBLE, banner.getVisibility());
		bridge().challenge_master("7", "Album", 5, 4, 2, 3, 3, 0, 0, 0, 0);
		idle();
		press(dialog(), 2);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheBannerLiesOverTheTop() throws Exception {
		start();
		MaxAdView banner = (MaxAdView) field(activity, "bannerAd");
		assertEquals(android.R.id.content, ((View) banner.getParent()).getId());
		assertEquals(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP,
				((android.widget.FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
	}

	@Test
	public void aStoredOrientationOtherThanTheDisplayOnlyRequestsIt() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
				.edit().putInt("orientation", 1).commit();
		start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertNull(field(activity, "screenFlipper"));
		controller.pause().resume().pause().stop().destroy();
	}
}
