package com.norronex.anna_ahmatova;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: walks the app from its launcher the way a user does, one started activity at a time. */
class Screens {

	/** A new process: the app's static state as the class loader gives it, tasks run in line. */
	static void newProcess() {
		PhoneMain.LOAD_BOOK = 0;
		PhoneMain.REFRESH = 0;
		Cuprins.POSITION_LIST = -1;
		Cuprins.NextPrevious = "";
		Cuprins.REFRESH = 0;
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that from asked for, as the system would. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
		idle();
		return started;
	}

	/** A returning launch in the given language, through Index, to the scanned library. */
	static ActivityController<PhoneMain> library(String language) {
		prefs().edit().putString("sLanguage", language).commit();
		return next(Robolectric.buildActivity(Index.class).setup().get(), PhoneMain.class);
	}

	static void tapRow(ListView list, int row) {
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
	}

	/** The library's book at row (0 English, 1 Russian), then its contents. */
	static ActivityController<Cuprins> contents(PhoneMain library, int row) {
		tapRow((ListView) library.findViewById(R.id.lvSimple), row);
		return next(library, Cuprins.class);
	}

	static ActivityController<Cuprins> contents(String language, int row) {
		return contents(library(language).get(), row);
	}

	static ActivityController<Description> chapter(Cuprins contents, int row) {
		tapRow((ListView) contents.findViewById(R.id.lvSimpleTeste), row);
		return next(contents, Description.class);
	}
}
