/*
 * Drives the page bridge held by the activity and checks that its calls reach the app. Settings
 * written through the bridge must survive a restart, challenge and album calls with an
 * out-of-range argument must be ignored, and share, review, toast and sign-in calls must act
 * through the activity. Ad tests swap each ad's private listener for a proxy that counts displays
 * and forwards every call, then check how interstitial waits grow and reset. Banner placement is
 * checked per orientation, and a stored orientation is checked at start.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.constants.ConfigStore;
import app.constants.JsBridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.lang.reflect.Proxy;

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
		// 1L << 40 needs more than 32 bits, so a value stored or read as an int would not match.
		bridge().cfg_set_long("l", 1L << 40);
		bridge().cfg_set_str("s", "text");
		// Destroying the activity and clearing the store's static instance make the second start
		// read the values back from storage rather than from memory.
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
	public void aChallengeWithBadArgumentsIsDroppedAndAGoodOneAsksThenStarts() throws Exception {
		start();
		JsBridge js = bridge();
		// Each of these seven calls breaks one argument of the accepted call (5, 4, 2, 3, 3): 0
		// for the first number, 0 or 9 for the second, -1 or 3 for the third, and 0 for either of
		// the next two. None may open a dialog.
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
		// Confirming the challenge dialog with option 2 leads to screen 4.
		press(dialog(), 2);
		assertEquals(4, screen());
	}

	@Test
	public void albumsReachTheRequestHandlerAndBadBottlesAreDropped() throws Exception {
		start();
		// Each of the first four calls breaks one thing: an empty id, an empty name, id -6, or a
		// count of 0. None of them changes the screen.
		bridge().selected_album("", "Favorites", 1);
		bridge().selected_album("-2", "", 1);
		bridge().selected_album("-6", "Favorites", 1);
		bridge().selected_album("7", "Album", 0);
		idle();
		assertEquals(0, screen());
		bridge().selected_album("-2", "Favorites", 1);
		idle();
		assertEquals(6, screen());

		// A zero in the third or fourth argument must drop a bottle without any dialog.
		bridge().selected_bottle("pkg", "Bottle", 0, 3, 3, 0, 0, 0, 0);
		bridge().selected_bottle("pkg", "Bottle", 4, 0, 3, 0, 0, 0, 0);
		idle();
		assertNull(dialog());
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
		// A review request also marks the config store as rated.
		assertTrue(ConfigStore.getInstance().rated);

		bridge().show_toast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		Handler handler = (Handler) field(activity, "handler");
		bridge().on_signin();
		bridge().on_signout();
		// Sign-in and sign-out only post messages 11 and 12 to the handler; they run once the
		// looper is idled.
		assertTrue(handler.hasMessages(11) && handler.hasMessages(12));
		idle();
		assertFalse(handler.hasMessages(11) || handler.hasMessages(12));
	}

	/** Counts the ads that show, passing every call on to the app's own listener. */
	private static int[] countShows(MaxInterstitialAd ad) throws Exception {
		// Keeps the listener the ad already has so the proxy can forward to it.
		Object own = field(ad, "listener");
		int[] shown = {0};
		java.lang.reflect.Field listener = MaxInterstitialAd.class.getDeclaredField("listener");
		listener.setAccessible(true);
		// The proxy implements every interface of the original listener and counts only
		// onAdDisplayed. It forwards all calls so the app's own ad flow still runs.
		listener.set(ad, Proxy.newProxyInstance(own.getClass().getClassLoader(), own.getClass().getInterfaces(),
				(proxy, method, args) -> {
					if (method.getName().equals("onAdDisplayed"))
						shown[0]++;
					return method.invoke(own, args);
				}));
		// A one-element array lets the lambda raise the count while the caller reads it.
		return shown;
	}

	@Test
	public void thePageShowsARewardedAdAndInterstitialsOneAfterAnother() throws Exception {
		start();
		int[] interstitials = countShows((MaxInterstitialAd) field(activity, "interstitialAd"));
		int[] rewarded = countShows((MaxRewardedAd) field(activity, "rewardedAd"));
		bridge().show_rad(0);
		idle();
		assertEquals(1, rewarded[0]);
		// Two interstitial requests in a row must both end up shown, and neither may change the
		// rewarded count.
		bridge().show_iad(0);
		bridge().show_iad(0);
		idle();
		assertEquals(2, interstitials[0]);
		assertEquals(1, rewarded[0]);
	}

	@Test
	public void interstitialsWaitLongerEachTimeThenStartOver() throws Exception {
		start();
		int[] shown = countShows((MaxInterstitialAd) field(activity, "interstitialAd"));
		Handler handler = (Handler) field(activity, "handler");
		long now = System.currentTimeMillis() / 1000L;
		// The expected wait before each successive interstitial. After the fifth ad it falls back
		// to 120.
		int[] delays = {120, 180, 240, 300, 360, 120};
		for (int i = 0; i < delays.length - 1; i++) {
			assertEquals(delays[i], field(activity, "adDelaySeconds"));
			// Setting lastAdTime 5 seconds short of the wait means message 80 shows nothing.
			// Setting it 1 second past shows one ad. For example, with i = 0, now - 115 is refused
			// and now - 121 is shown.
			setField("lastAdTime", now - delays[i] + 5);
			handler.sendEmptyMessage(80);
			idle();
			assertEquals(i, shown[0]);
			setField("lastAdTime", now - delays[i] - 1);
			handler.sendEmptyMessage(80);
			idle();
			assertEquals(i + 1, shown[0]);
		}
		assertEquals(120, field(activity, "adDelaySeconds"));
		// The wait counts from the last ad shown.
		setField("lastAdTime", now - 1000);
		// Two messages sent together show only one more ad, taking the count from 5 to 6.
		handler.sendEmptyMessage(80);
		handler.sendEmptyMessage(80);
		idle();
		assertEquals(delays.length, shown[0]);
	}

	private void setField(String name, long value) throws Exception {
		// Writes the activity's private long field; lastAdTime is in seconds, like now.
		java.lang.reflect.Field f = YoPuzzle.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(activity, value);
	}

	@Test
	public void theBannerSitsBelowTheScreensAndHidesWhilePlaying() throws Exception {
		start();
		MaxAdView banner = (MaxAdView) field(activity, "bannerAd");
		ViewGroup column = (ViewGroup) banner.getParent();
		// In portrait the screens and the banner are the first and second children of one column,
		// so the banner lies below the screens.
		assertSame(screens(), column.getChildAt(0));
		assertSame(banner, column.getChildAt(1));
		assertEquals(View.VISIBLE, banner.getVisibility());
		bridge().challenge_master("7", "Album", 5, 4, 2, 3, 3, 0, 0, 0, 0);
		idle();
		press(dialog(), 2);
		// Starting a game hides the banner.
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheBannerLiesOverTheTop() throws Exception {
		start();
		MaxAdView banner = (MaxAdView) field(activity, "bannerAd");
		// In landscape the banner goes into the content frame with top-centre gravity, over the
		// screens.
		assertEquals(android.R.id.content, ((View) banner.getParent()).getId());
		assertEquals(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP,
				((android.widget.FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
	}

	@Test
	public void aStoredOrientationOtherThanTheDisplayOnlyRequestsIt() throws Exception {
		// With the stored orientation set to 1, start only requests landscape and leaves the
		// screen flipper unbuilt.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
				.edit().putInt("orientation", 1).commit();
		start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertNull(field(activity, "screenFlipper"));
		// The lifecycle calls must still complete while the flipper is null.
		controller.pause().resume().pause().stop().destroy();
	}
}
