package com.norronex.anna_ahmatova;

import static com.norronex.anna_ahmatova.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen, opened from the library. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	private ActivityController<PhoneMain> library;
	private Config config;

	@Before
	public void setUp() {
		newProcess();
		library = library("en");
		config = openConfig();
	}

	private Config openConfig() {
		library.get().findViewById(R.id.iibConfigMain).performClick();
		return next(library.get(), Config.class).get();
	}

	private int color(int id) {
		return ((ColorDrawable) config.findViewById(id).getBackground()).getColor();
	}

	private String text(int id) {
		return ((TextView) config.findViewById(id)).getText().toString();
	}

	private View languageRow(int row) {
		return ((ListView) config.findViewById(R.id.ilvSimpleConfig)).getChildAt(row);
	}

	private int visibleBooks() {
		library.pause().stop().restart().start().resume();
		return ((ListView) library.get().findViewById(R.id.lvSimple)).getCount();
	}

	@Test
	public void sliderSavesTheTextSize() {
		SeekBar slider = (SeekBar) config.findViewById(R.id.isbTextSize);
		assertEquals(2, slider.getProgress());
		slider.setProgress(8);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertEquals(18, prefs().getInt("iTextsize", -1));
		assertEquals(18f, ((TextView) config.findViewById(R.id.itvExampleText)).getTextSize(), 0.01f);
	}

	@Test
	public void dayAndNightRecolourTheScreen() {
		config.findViewById(R.id.idbNightDesc).performClick();
		idle();
		assertEquals(1, prefs().getInt("iDayNight", -1));
		assertEquals(1, PhoneMain.REFRESH);
		assertEquals(0xff2c2c2c, color(R.id.illConfig));
		assertEquals(0xff373f2f, color(R.id.itvFontSize));
		assertEquals(0xff2c2c2c, ((ColorDrawable) languageRow(0).getBackground()).getColor());
		Spinner spinner = (Spinner) config.findViewById(R.id.isSelectLang);
		assertEquals(0xff2c2c2c, ((ColorDrawable) spinner.getAdapter().getView(0, null, spinner).getBackground()).getColor());

		config.findViewById(R.id.irbDayDesc).performClick();
		idle();
		assertEquals(0, prefs().getInt("iDayNight", -1));
		assertEquals(0xffeeeeee, color(R.id.illConfig));
		assertEquals(0xffcbe5b3, color(R.id.itvLangBook));
		assertEquals(0xffeeeeee, ((ColorDrawable) languageRow(0).getBackground()).getColor());
	}

	@Test
	public void spinnerStartsOnTheSavedLanguageAndRelabelsTheScreen() {
		Spinner spinner = (Spinner) config.findViewById(R.id.isSelectLang);
		assertEquals(4, spinner.getCount());
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals(0, PhoneMain.REFRESH);

		spinner.setSelection(3);
		idle();
		assertEquals("fr", prefs().getString("sLanguage", ""));
		assertEquals(1, PhoneMain.REFRESH);
		assertEquals("Réglages", text(R.id.itvNameConfig));
		assertEquals("Langues des livres", text(R.id.itvLangBook));
		assertEquals("Anglais", ((TextView) languageRow(0).findViewById(R.id.itvSelectOption)).getText().toString());

		config.finish();
		prefs().edit().putString("sLanguage", "ru").commit();
		spinner = (Spinner) openConfig().findViewById(R.id.isSelectLang);
		assertEquals(0, spinner.getSelectedItemPosition());
	}

	@Test
	public void uncheckedBookLanguagesLeaveTheLibrary() {
		assertEquals(2, ((ListView) config.findViewById(R.id.ilvSimpleConfig)).getCount());
		View russian = languageRow(1);
		assertEquals("Russian", ((TextView) russian.findViewById(R.id.itvSelectOption)).getText().toString());
		assertEquals("1 books", ((TextView) russian.findViewById(R.id.itvCountBook)).getText().toString());
		CheckBox shown = (CheckBox) russian.findViewById(R.id.icbCheckBox);
		assertTrue(shown.isChecked());

		shown.setChecked(false);
		config.findViewById(R.id.iibBackConfig).performClick();
		assertTrue(config.isFinishing());
		assertEquals(1, PhoneMain.REFRESH);
		assertEquals(1, visibleBooks());

		config = openConfig();
		shown = (CheckBox) languageRow(1).findViewById(R.id.icbCheckBox);
		assertFalse(shown.isChecked());
		shown.setChecked(true);
		config.onBackPressed();
		assertEquals(2, visibleBooks());
	}

	@Test
	public void everyControlStoresTheCheckboxes() {
		((CheckBox) languageRow(1).findViewById(R.id.icbCheckBox)).setChecked(false);
		config.findViewById(R.id.idbNightDesc).performClick();
		idle();
		assertEquals(1, visibleBooks());
	}

	@Test
	public void aLanguageIsShownWhileAnyOfItsBooksIsAndOnlyAChangeRefreshes() {
		config.onBackPressed();
		assertEquals(0, PhoneMain.REFRESH);

		new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
				"INSERT INTO mybookseting (type, name_book, language, view_book, exist_assets) VALUES ('book', 'other.epub', 'ru', 0, 1)");
		config = openConfig();
		assertEquals("2 books", ((TextView) languageRow(1).findViewById(R.id.itvCountBook)).getText().toString());
		assertTrue(((CheckBox) languageRow(1).findViewById(R.id.icbCheckBox)).isChecked());
	}
}
