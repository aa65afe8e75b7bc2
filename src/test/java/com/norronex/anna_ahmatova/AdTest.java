package com.norronex.anna_ahmatova;

import static com.norronex.anna_ahmatova.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banner frame of each screen, through the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

	private static int frame(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	@Test
	public void loadedAdShowsTheFrameAndAClosedOneStaysHiddenUntilTheNextLaunch() {
		newProcess();
		PhoneMain library = library("en").get();
		assertEquals(View.VISIBLE, frame(library, R.id.illPubMain));
		Cuprins contents = contents(library, 0).get();
		assertEquals(View.VISIBLE, frame(contents, R.id.illPubCuprins));
		Description chapter = chapter(contents, 0).get();
		assertEquals(View.VISIBLE, frame(chapter, R.id.illPubDescription));
		chapter.findViewById(R.id.iibConfigDesc).performClick();
		Config config = next(chapter, Config.class).get();
		assertEquals(View.VISIBLE, frame(config, R.id.illPubConfig));

		config.findViewById(R.id.adViewOp).performClick();
		assertEquals(View.GONE, frame(config, R.id.illPubConfig));
		assertFalse(prefs().getBoolean("bViewPub", true));
		assertEquals(View.GONE, frame(chapter(contents, 1).get(), R.id.illPubDescription));
		assertEquals(View.GONE, frame(contents(library, 1).get(), R.id.illPubCuprins));

		assertEquals(View.VISIBLE, frame(library("en").get(), R.id.illPubMain));
	}
}
