/*
 * Robolectric tests that launch the app through Index, scan its two epub books into the
 * mybookseting table, and check the library list in PhoneMain, opening a book, and returning from
 * settings. State carries between steps through shared preferences, the SQLite database opened
 * with DBHelper, and PhoneMain's and Cuprins' static fields. Each test starts from newProcess,
 * which resets those static fields and makes AsyncTasks run inline. Because of that, library()
 * returns only after the scan has finished, unless a test swaps in a paused executor.
 */
package com.norronex.anna_ahmatova;

import static com.norronex.anna_ahmatova.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Launch, book scan, library list, opening a book, settings from the library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Without this reset, static counters such as PhoneMain.REFRESH would carry over from one test
	 * into the next.
	 */
	@Before
	public void setUp() {
		newProcess();
	}

	/**
	 * Opens its own writable connection and closes it after the one statement, so changes reach
	 * the table before the app's next scan or resume.
	 */
	private static void sql(String statement) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL(statement);
		db.close();
	}

	/**
	 * column is concatenated into the SQL without escaping, so an expression such as type || ' '
	 * || view_book also works, while book is a bound parameter; the method returns null when no
	 * row has that name, which tests use to show a row was deleted.
	 */
	private static String column(String column, String book) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT " + column + " FROM mybookseting WHERE name_book = ?", new String[] { book });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	/**
	 * Gives the resource id the drawable was inflated from, so it can be compared with R.drawable
	 * constants.
	 */
	private static int drawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Asks the adapter for a fresh view with no convertView, so the row reflects current data and
	 * preferences even when the list has not laid out children.
	 */
	private static View row(ActivityController<PhoneMain> library, int row) {
		ListView list = (ListView) library.get().findViewById(R.id.lvSimple);
		return list.getAdapter().getView(row, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void firstLaunchShowsTheChooserAndAFlagSavesTheLanguage() {
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		// No sLanguage is stored, so the chooser shows and nothing starts until a flag is tapped.
		assertEquals(View.VISIBLE, index.findViewById(R.id.illMainLanguage).getVisibility());
		assertNull(shadowOf(index).getNextStartedActivity());

		index.findViewById(R.id.iibMainLanguageRussian).performClick();
		// The flag tap stores the language together with defaults: day mode 0, text size 12,
		// bViewPub true.
		assertEquals("ru", prefs().getString("sLanguage", ""));
		assertEquals(0, prefs().getInt("iDayNight", -1));
		assertEquals(12, prefs().getInt("iTextsize", -1));
		assertTrue(prefs().getBoolean("bViewPub", false));
		assertTrue(index.isFinishing());
		assertEquals("Книги", ((TextView) next(index, PhoneMain.class).get().findViewById(R.id.itvAppNameMain)).getText());
	}

	@Test
	public void chooserDefaultsToTheSystemLanguageElseEnglish() {
		// A German system locale is kept, while an Italian one falls back to English.
		RuntimeEnvironment.setQualifiers("de-rDE");
		Robolectric.buildActivity(Index.class).setup();
		assertEquals("de", Locale.getDefault().getLanguage());

		RuntimeEnvironment.setQualifiers("it-rIT");
		Robolectric.buildActivity(Index.class).setup();
		assertEquals("en", Locale.getDefault().getLanguage());
	}

	@Test
	public void returningLaunchGoesStraightToTheLibrary() {
		// bViewPub is stored as false so the later assertion shows the returning launch set it to
		// true.
		prefs().edit().putString("sLanguage", "de").putBoolean("bViewPub", false).commit();
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		assertEquals(View.GONE, index.findViewById(R.id.illMainLanguage).getVisibility());
		assertTrue(prefs().getBoolean("bViewPub", false));
		assertTrue(index.isFinishing());
		assertEquals("Bücher", ((TextView) next(index, PhoneMain.class).get().findViewById(R.id.itvAppNameMain)).getText());
	}

	@Test
	public void scanReadsEachEpubIntoTheTableAndWritesItsCover() {
		PhoneMain library = library("en").get();
		assertEquals(2, ((ProgressBar) library.findViewById(R.id.ipbLoadBook)).getMax());
		// Max 2 and "2 / 2" mean both epub files were counted and checked; afterwards the progress
		// bar is hidden.
		assertEquals("Checking books 2 / 2", ((TextView) library.findViewById(R.id.itvLoadText)).getText().toString());
		assertEquals(View.GONE, library.findViewById(R.id.ipbLoadBook).getVisibility());

		assertEquals("Evening Songs", column("title", "evening_en.epub"));
		assertEquals("Anna Akhmatova", column("author", "evening_en.epub"));
		assertEquals("en", column("language", "evening_en.epub"));
		assertEquals("Mary Walker", column("translated", "evening_en.epub"));
		assertEquals("Poetry", column("id_caption", "evening_en.epub"));
		assertEquals("1910, 1940", column("year", "evening_en.epub"));
		// Concatenates three columns into one check: type "book", view_book 1, exist_assets 1.
		assertEquals("book 1 1", column("type || ' ' || view_book || ' ' || exist_assets", "evening_en.epub"));
		// A book without a translator stores an empty string, not null.
		assertEquals("", column("translated", "vecher_ru.epub"));
		File cover = new File(Environment.getExternalStorageDirectory(), "epub/cover/vecher_ru.png");
		assertTrue(cover.length() > 0);
	}

	@Test
	public void laterScanKeepsRowsReadsANewEpubAndDeletesARemovedOne() {
		library("en");
		// Renaming one row keeps the row count at 2, matching the two files, while leaving one
		// file without a row and one row without a file.
		sql("UPDATE mybookseting SET title = 'Kept', view_book = 0 WHERE name_book = 'vecher_ru.epub'");
		sql("UPDATE mybookseting SET name_book = 'removed.epub' WHERE name_book = 'evening_en.epub'");

		newProcess();
		library("en");
		// With equal counts, the edited row survives untouched, the unmatched file is read in
		// again, and the orphan row is deleted.
		assertEquals("Kept", column("title", "vecher_ru.epub"));
		assertEquals("0", column("view_book", "vecher_ru.epub"));
		assertEquals("Evening Songs", column("title", "evening_en.epub"));
		assertNull(column("title", "removed.epub"));
	}

	@Test
	public void scanRereadsEveryBookWhenTheRowCountDiffers() {
		library("en");
		sql("UPDATE mybookseting SET title = 'Stale'");
		// The extra row makes 3 rows against 2 files, so every book is read again and the 'Stale'
		// titles are replaced.
		sql("INSERT INTO mybookseting (type, name_book, title) VALUES ('book', 'removed.epub', 'Gone')");

		newProcess();
		library("en");
		assertEquals("Вечер", column("title", "vecher_ru.epub"));
		assertEquals("Evening Songs", column("title", "evening_en.epub"));
		assertNull(column("title", "removed.epub"));
	}

	@Test
	@org.robolectric.annotation.Config(shadows = AddedAsset.class)
	public void yearLineIsTheOneDateGiven() {
		library("en");
		// Where only one date is given, year holds just that date rather than a pair such as
		// "1910, 1940".
		assertEquals("1915", column("year", AddedAsset.NAME));
	}

	@Test
	public void rotationDuringTheScanReattachesTheRunningTask() {
		// The paused executor holds the scan task so that the rotation happens while the task is
		// still pending.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<PhoneMain> library = library("en");
		Configuration landscape = new Configuration(library.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		library.configurationChange(landscape);
		assertEquals(View.VISIBLE, library.get().findViewById(R.id.ipbLoadBook).getVisibility());

		// Exactly one task ran, so the recreated activity did not start a second scan; idle() then
		// delivers the result on the main looper to the new activity.
		assertEquals(1, executor.runAll());
		idle();
		assertEquals("Checking books 2 / 2", ((TextView) library.get().findViewById(R.id.itvLoadText)).getText().toString());
		assertEquals(2, ((ListView) library.get().findViewById(R.id.lvSimple)).getCount());
	}

	@Test
	public void listShowsVisibleBooksByTitleWithTheirDetails() {
		// Marks the Russian book as bookmarked: its row shows signet_add and the other row shows
		// black.
		prefs().edit().putString("sSignetBook", "vecher_ru.epub").commit();
		ActivityController<PhoneMain> library = library("en");
		View english = row(library, 0), russian = row(library, 1);
		// Row 0 is English because "Evening Songs" sorts before "Вечер" by title.
		assertEquals("Evening Songs", text(english, R.id.tvTextName));
		assertEquals("Genre: Poetry", text(english, R.id.tvTextSubject));
		assertEquals("Year: 1910, 1940", text(english, R.id.tvTextYear));
		assertEquals("Translated by: Mary Walker", text(english, R.id.tvTextTranslated));
		assertEquals(R.drawable.lang_en, drawable((ImageView) english.findViewById(R.id.ivImgLang)));
		assertNotNull(((ImageView) english.findViewById(R.id.ivImg)).getDrawable());
		assertEquals(R.drawable.black, drawable((ImageView) english.findViewById(R.id.ivImgSignet)));
		assertEquals("Вечер", text(russian, R.id.tvTextName));
		assertEquals("", text(russian, R.id.tvTextTranslated));
		assertEquals(R.drawable.lang_ru, drawable((ImageView) russian.findViewById(R.id.ivImgLang)));
		assertEquals(R.drawable.signet_add, drawable((ImageView) russian.findViewById(R.id.ivImgSignet)));
		assertEquals(0xffeeeeee, ((ColorDrawable) english.getBackground()).getColor());

		// Hiding the English book and switching to night mode leaves one row with the dark
		// background 0xff2c2c2c; newProcess is needed so the relaunch rescans from a reset state.
		sql("UPDATE mybookseting SET view_book = 0 WHERE language = 'en'");
		newProcess();
		prefs().edit().putInt("iDayNight", 1).commit();
		library = library("en");
		assertEquals(1, ((ListView) library.get().findViewById(R.id.lvSimple)).getCount());
		assertEquals(0xff2c2c2c, ((ColorDrawable) row(library, 0).getBackground()).getColor());
	}

	@Test
	public void aRowOpensItsBooksContents() {
		PhoneMain library = library("en").get();
		// Row 1 is the Russian book, whose file name is passed to Cuprins as name_book.
		tapRow((ListView) library.findViewById(R.id.lvSimple), 1);
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(Cuprins.class.getName(), intent.getComponent().getClassName());
		assertEquals("vecher_ru.epub", intent.getStringExtra("name_book"));
	}

	@Test
	public void backFromSettingsRebuildsTheListOnlyAfterAChange() {
		ActivityController<PhoneMain> library = library("en");
		library.get().findViewById(R.id.iibConfigMain).performClick();
		assertEquals(Config.class.getName(), shadowOf(library.get()).getNextStartedActivity().getComponent().getClassName());
		ListView list = (ListView) library.get().findViewById(R.id.lvSimple);

		// Both changes are made while Config is in front, before the activity resumes.
		sql("UPDATE mybookseting SET view_book = 0 WHERE language = 'ru'");
		prefs().edit().putString("sSignetBook", "evening_en.epub").commit();
		library.pause().stop().restart().start().resume();
		// With REFRESH at 0 the list is not rebuilt and keeps both rows, though a freshly built
		// row already shows the new bookmark.
		assertEquals(2, list.getCount());
		assertEquals(R.drawable.signet_add, drawable((ImageView) row(library, 0).findViewById(R.id.ivImgSignet)));

		// With REFRESH set, resume rebuilds the list without the hidden Russian book and sets the
		// flag back to 0.
		PhoneMain.REFRESH = 1;
		library.pause().stop().restart().start().resume();
		assertEquals(1, list.getCount());
		assertEquals(0, PhoneMain.REFRESH);
	}

	@Test
	public void checkMassFindsTheTypeAnywhereIgnoringCase() {
		// The match is case-insensitive and may occur anywhere in the name; plain "epub" fails
		// because the searched type includes the dot.
		assertTrue(PhoneMain.CheckMass("Book.EPUB", ".epub"));
		assertTrue(PhoneMain.CheckMass("old.epub.bak", ".epub"));
		assertFalse(PhoneMain.CheckMass("book.txt", ".epub"));
		assertFalse(PhoneMain.CheckMass("epub", ".epub"));
	}
}
