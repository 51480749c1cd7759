package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.constants.ViewIds;

import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void startsOnTheMainScreenAndNewGameOpensTheGallery() {
		YoPuzzle activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
		for (int id : new int[] {ViewIds.icon, ViewIds.main_newGameBtn, ViewIds.main_browseBtn,
				ViewIds.main_quickPlayBtn, ViewIds.linkRate, ViewIds.firstImageButton,
				ViewIds.secondImageButton, ViewIds.thirdImageButton})
			assertTrue(activity.findViewById(id).isShown());
		ViewFlipper screens = (ViewFlipper) activity.findViewById(ViewIds.main_newGameBtn).getRootView()
				.findViewById(ViewIds.webViewId).getParent().getParent();
		assertEquals(0, screens.getDisplayedChild());

		activity.findViewById(ViewIds.main_newGameBtn).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, screens.getDisplayedChild());
		assertTrue(activity.findViewById(ViewIds.albumGridId).isShown());
	}
}
