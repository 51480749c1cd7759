package com.melmetro.android.game.yopuzzle;

import static org.robolectric.Shadows.shadowOf;

import app.constants.ConfigStore;
import app.constants.Defaults;
import app.constants.SoundManager;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the activity as the host does and reaches its screens; the process-wide singletons are
 * made anew for each test, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Harness {
	protected ActivityController<YoPuzzle> controller;
	protected YoPuzzle activity;

	@Before
	public void newProcess() throws Exception {
		setStatic(SoundManager.class, "instance", null);
		setStatic(ConfigStore.class, "instance", null);
		setStatic(Defaults.class, "sessionStarted", false);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null)
					throw e;
			}
		}
	}

	protected void grantStorage() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	protected YoPuzzle start() {
		controller = Robolectric.buildActivity(YoPuzzle.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected ViewFlipper screens() throws Exception {
		return (ViewFlipper) field(activity, "screenFlipper");
	}

	protected int screen() throws Exception {
		return screens().getDisplayedChild();
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	protected void click(int id) {
		View v = view(id);
		v.performClick();
		idle();
	}

	/**
	 * Presses a button of the dialog that is showing: 2 positive, 3 negative, 4 the third button,
	 * 1 the close button.
	 */
	protected static void press(Dialog dialog, int which) {
		for (int id : new int[] {app.constants.ViewIds.closeButtonId, app.constants.ViewIds.positiveTextButtonId,
				app.constants.ViewIds.negativeTextButtonId, app.constants.ViewIds.negativeButtonId}) {
			View b = dialog.findViewById(id);
			if (b != null && Integer.valueOf(which).equals(b.getTag())) {
				b.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + which);
	}

	protected static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	protected void back() {
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		idle();
	}
}
