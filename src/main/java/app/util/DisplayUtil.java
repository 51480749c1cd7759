/*
 * Caches the package name, version and device id in static fields, and answers screen questions
 * through the application context that init saves. Every screen method reads that context, so init
 * must run before any of them.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Display and package facts, read once by init from the starting activity.
 */
public class DisplayUtil {
	public static String packageName = "";
	public static String applicationId = "";
	public static String versionName = "";
	public static int versionCode = 0;
	public static String deviceId = "";
	private static Context context;

	public static void init(Activity activity) {
		// The application context outlives the activity, so the saved reference stays usable after
		// that activity ends.
		context = activity.getApplicationContext();
		packageName = context.getPackageName();
		applicationId = packageName;
		// If the package lookup fails, versionName and versionCode keep "" and 0.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private static DisplayMetrics metrics() {
		return context.getResources().getDisplayMetrics();
	}

	public static boolean isLandscape() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isPortrait() {
		return !isLandscape();
	}

	/**
	 * True when the screen is at least 600 dp wide.
	 */
	public static boolean isWideScreen() {
		return context.getResources().getConfiguration().screenWidthDp >= 600;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean supportsImmersive() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static int dpToPx(int dp) {
		// Rounds to the nearest pixel: at density 1.5, 3 dp is 4.5 and becomes 5 px.
		return Math.round(dp * metrics().density);
	}

	public static int dp(int dp) {
		return dpToPx(dp);
	}
}
