package com.norronex.anna_ahmatova;

import static com.norronex.anna_ahmatova.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** A book's contents and its chapter pages. */
@RunWith(RobolectricTestRunner.class)
public class ChapterTest {

	@Before
	public void setUp() {
		newProcess();
	}

	private static String rowText(Cuprins contents, int row) {
		ListView list = (ListView) contents.findViewById(R.id.lvSimpleTeste);
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tvText1)).getText().toString();
	}

	private static int rowSignet(Cuprins contents, int row) {
		ListView list = (ListView) contents.findViewById(R.id.lvSimpleTeste);
		ImageView signet = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.ivImgSignetCuprins);
		return shadowOf(signet.getDrawable()).getCreatedFromResId();
	}

	private static ShadowWebView.LoadDataWithBaseURL page(Description chapter) {
		return shadowOf((WebView) chapter.findViewById(R.id.iwvHTML)).getLastLoadDataWithBaseURL();
	}

	private static void follow(Description chapter, String url) {
		WebView web = (WebView) chapter.findViewById(R.id.iwvHTML);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		idle();
	}

	private static int signet(Description chapter) {
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) chapter.findViewById(R.id.iibSignetDesc)).getDrawable();
		return shadowOf(icon.getBitmap()).getCreatedFromResId();
	}

	@Test
	public void contentsListTheNestedEntriesWithTheBookmarkAndDescription() {
		prefs().edit().putString("sSignetBook", "evening_en.epub").putInt("iSignetCaption", 2).commit();
		Cuprins contents = contents("en", 0).get();
		assertEquals("Evening Songs", ((TextView) contents.findViewById(R.id.itvCaptionCupr)).getText().toString());
		assertEquals(5, ((ListView) contents.findViewById(R.id.lvSimpleTeste)).getCount());
		String[] entries = { "Chapter 1 Morning Walk", "Chapter 2 Evening Hours", "\tPart 2.1 First Song", "\tPart 2.2 Second Song", "Chapter 3 Night" };
		for (int i = 0; i < entries.length; i++) assertEquals(entries[i], rowText(contents, i));
		assertEquals(R.drawable.signet_add, rowSignet(contents, 2));
		assertEquals(R.drawable.black, rowSignet(contents, 1));

		assertEquals(View.VISIBLE, contents.findViewById(R.id.iibInfoCupr).getVisibility());
		contents.findViewById(R.id.iibInfoCupr).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView description = (TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.illDescription)).getChildAt(0);
		assertTrue(description.getText().toString().startsWith("A short English sample"));
		TextView close = (TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.illClose)).getChildAt(0);
		assertEquals("Close", close.getText().toString());
		close.performClick();
		assertFalse(dialog.isShowing());

		contents.findViewById(R.id.iibBackCuprins).performClick();
		assertTrue(contents.isFinishing());
	}

	@Test
	public void bookmarkOfAnotherBookMarksNoEntry() {
		prefs().edit().putString("sSignetBook", "vecher_ru.epub").putInt("iSignetCaption", 2).commit();
		Cuprins contents = contents("en", 0).get();
		assertEquals(R.drawable.black, rowSignet(contents, 2));
	}

	@Test
	public void anEntryOpensItsChapter() {
		Cuprins contents = contents("en", 0).get();
		tapRow((ListView) contents.findViewById(R.id.lvSimpleTeste), 2);
		Intent intent = shadowOf(contents).getNextStartedActivity();
		assertEquals(Description.class.getName(), intent.getComponent().getClassName());
		assertEquals("\tPart 2.1 First Song", intent.getStringExtra("ext_caption"));
		assertEquals("evening_en.epub", intent.getStringExtra("ext_name_book"));
		assertEquals(2, intent.getIntExtra("ext_id_caption", -1));
		assertTrue(intent.getStringExtra("display").contains("A song of the river in spring."));
	}

	@Test
	public void chapterPageShowsTheStyledChapterWithLinks() {
		prefs().edit().putInt("iTextsize", 16).commit();
		Description chapter = chapter(contents("en", 0).get(), 0).get();
		assertEquals("Chapter 1", ((TextView) chapter.findViewById(R.id.itvCaptionDesc)).getText().toString());
		ShadowWebView.LoadDataWithBaseURL page = page(chapter);
		assertEquals("file:///android_res/drawable/", page.baseUrl);
		assertTrue(page.data.contains("<head><style type=\"text/css\">body{color: #000000; background-color: #eeeeee;}</style>"));
		assertTrue(page.data.contains("<body style=\"text-align:justify\">"));
		assertTrue(page.data.contains("The garden wakes before the town"));
		assertTrue(page.data.matches("(?s).*<a href=\"previous\">.*<a href=\"next\">.*</table> </body>.*"));
		assertEquals(16, ((WebView) chapter.findViewById(R.id.iwvHTML)).getSettings().getDefaultFontSize());
		assertEquals(R.drawable.signet, signet(chapter));
	}

	@Test
	public void captionIsCutBeforeItsSecondSpace() {
		String[][] cases = { { "Notes", "Notes" }, { "Chapter 3", "Chapter 3" }, { "Chapter 3 The Night", "Chapter 3" } };
		for (String[] c : cases) {
			Intent intent = new Intent().putExtra("ext_caption", c[0]).putExtra("ext_name_book", "evening_en.epub").putExtra("ext_id_caption", 0);
			Description chapter = Robolectric.buildActivity(Description.class, intent).setup().get();
			assertEquals(c[1], ((TextView) chapter.findViewById(R.id.itvCaptionDesc)).getText().toString());
		}
	}

	@Test
	public void bookmarkButtonSavesThisChapter() {
		Description chapter = chapter(contents("en", 0).get(), 3).get();
		chapter.findViewById(R.id.iibSignetDesc).performClick();
		assertEquals("evening_en.epub", prefs().getString("sSignetBook", ""));
		assertEquals(3, prefs().getInt("iSignetCaption", -1));
		assertEquals(R.drawable.signet_add, signet(chapter));
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAChapterAsksToSaveTheBookmarkAndTheIconsMove() {
		ActivityController<PhoneMain> library = library("en");
		ActivityController<Cuprins> contents = contents(library.get(), 1);
		Description chapter = chapter(contents.get(), 1).get();

		chapter.findViewById(R.id.iibBackDesc).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save a bookmark on this chapter?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(chapter.isFinishing());
		assertEquals("vecher_ru.epub", prefs().getString("sSignetBook", ""));
		assertEquals(1, prefs().getInt("iSignetCaption", -1));

		contents.pause().stop().restart().start().resume();
		assertEquals(R.drawable.signet_add, rowSignet(contents.get(), 1));
		contents.pause().stop().destroy();
		library.pause().stop().restart().start().resume();
		ListView books = (ListView) library.get().findViewById(R.id.lvSimple);
		ImageView icon = (ImageView) books.getAdapter().getView(1, null, books).findViewById(R.id.ivImgSignet);
		assertEquals(R.drawable.signet_add, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void leavingTheSavedChapterClosesAtOnceAndNoSavesNothing() {
		Cuprins contents = contents("en", 0).get();
		Description chapter = chapter(contents, 2).get();
		chapter.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(chapter.isFinishing());
		assertEquals(-1, prefs().getInt("iSignetCaption", -1));

		prefs().edit().putString("sSignetBook", "evening_en.epub").putInt("iSignetCaption", 2).commit();
		ShadowAlertDialog.reset();
		chapter = chapter(contents, 2).get();
		chapter.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(chapter.isFinishing());
	}

	@Test
	public void nextAndPreviousOpenTheNeighbourWithinTheContents() {
		ActivityController<Cuprins> contents = contents("en", 0);
		Description chapter = chapter(contents.get(), 0).get();
		follow(chapter, "file:///android_res/drawable/previous");
		assertTrue(chapter.isFinishing());
		contents.pause().resume();
		assertNull(shadowOf(contents.get()).getNextStartedActivity());

		chapter = chapter(contents.get(), 0).get();
		follow(chapter, "file:///android_res/drawable/next");
		contents.pause().resume();
		chapter = next(contents.get(), Description.class).get();
		assertEquals(1, chapter.getIntent().getIntExtra("ext_id_caption", -1));
		assertEquals("Chapter 2", ((TextView) chapter.findViewById(R.id.itvCaptionDesc)).getText().toString());
		follow(chapter, "file:///android_res/drawable/previous");
		contents.pause().resume();
		assertEquals(0, next(contents.get(), Description.class).get().getIntent().getIntExtra("ext_id_caption", -1));

		chapter = chapter(contents.get(), 4).get();
		follow(chapter, "file:///android_res/drawable/next");
		contents.pause().resume();
		assertNull(shadowOf(contents.get()).getNextStartedActivity());
	}

	@Test
	public void aNoteLinkShowsThatNote() {
		Description chapter = chapter(contents("en", 0).get(), 0).get();
		follow(chapter, "file:///android_res/Text/notes.xhtml#n1");
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Note", shadowOf(note).getTitle().toString());
		assertEquals("[The gate of the old summer garden.] -", shadowOf(note).getMessage().toString());

		follow(chapter, "file:///android_res/Text/notes.xhtml#n9");
		assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void linesTogglePanelAndSettingsReloadThePage() {
		ActivityController<Description> controller = chapter(contents("en", 0).get(), 0);
		Description chapter = controller.get();
		View panel = chapter.findViewById(R.id.illTabButton);
		assertEquals(View.GONE, panel.getVisibility());
		chapter.findViewById(R.id.iivLinesImage).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		chapter.findViewById(R.id.iivLinesImage).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		chapter.findViewById(R.id.iivLinesImage).performClick();
		long now = SystemClock.uptimeMillis();
		chapter.findViewById(R.id.iwvHTML).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.GONE, panel.getVisibility());

		chapter.findViewById(R.id.iibConfigDesc).performClick();
		assertEquals(Config.class.getName(), shadowOf(chapter).getNextStartedActivity().getComponent().getClassName());
		prefs().edit().putInt("iTextsize", 22).putInt("iDayNight", 1).commit();
		controller.pause().stop().restart().start().resume();
		assertEquals(22, ((WebView) chapter.findViewById(R.id.iwvHTML)).getSettings().getDefaultFontSize());
		assertTrue(page(chapter).data.contains("body{color: #ffffff; background-color: #2c2c2c;}"));
	}
}
