package com.melmetro.android.game.yopuzzle;

import app.constants.ConfigStore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game under Robolectric, with the server stand-in on 127.0.0.1 that the "server"
 * setting points it at, and writes the screen it shows to target/screen.png. A launcher, not a
 * test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Run as a test only so that Robolectric builds the activity; it asserts nothing.
	 */
	@Test
	public void start() throws Exception {
		GameServer server = new GameServer();
		server.start();
		// This is set before the activity is built, so its first requests reach this server.
		ConfigStore.getInstance(RuntimeEnvironment.getApplication()).setStr("server", server.url());
		YoPuzzle activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
		// Runs the work posted during startup, so the drawn screen includes it.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + file + " (server stand-in at " + server.url() + ")");
		server.stop();
	}
}
