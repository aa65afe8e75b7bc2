/*
 * Settings screen for interface language, reading text size, day or night colours, which
 * languages' books are shown, and an optional ad banner. Settings live in the app's
 * "<package>_preferences" SharedPreferences, and book visibility lives in the mybookseting table
 * reached through DBHelper. LoadDateListView is the one redraw routine: it rereads the
 * preferences, builds a Resources object for the chosen locale, relabels the views, fills the
 * language list from the database and applies the palette. Each change handler commits its
 * preference first, then saves the checkboxes with SaveInfoChechBox, then redraws, and sets
 * PhoneMain.REFRESH to 1 when something changed.
 */
package com.norronex.anna_ahmatova;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Config extends Activity implements OnClickListener, OnSeekBarChangeListener{

	/**
	 * Static copies of the stored preferences; LoadDateListView and VisibleOrGonePub overwrite
	 * them from SharedPreferences, so these initial values only hold until the first read.
	 */
	public static String sLanguage = "";
	public static boolean bViewPub = true;
	/**
	 * 0 selects the day palette, and any other value selects the night palette.
	 */
	public static int iDayNight = 0;
	/**
	 * Text size in the units passed to setTextSize, kept as the seek bar progress plus 10.
	 */
	public static int iTextsize = 12;
	
	// БД
	DBHelper dbHelper;

	AdView AdViewConfig;

	TextView tvExampleText;
	TextView tvFontSize;
	TextView tvTextLess;
	TextView tvTextMore;
	TextView tvDayNight;
	RadioButton rbDayDesc;
	RadioButton rbNightDesc;
	TextView tvNameConfig;
	ImageButton ibBackConfig;
	TextView tvLangInterfaceConfig;
	TextView tvLangBook;
	SeekBar sbTextSize;
	LinearLayout llConfig;
	LinearLayout llExampleText;
	LinearLayout llPubConfig;
	ListView lvSimpleConfig;
	/**
	 * Language picker adapter, kept as a field so LoadDateListView can make it redraw after the
	 * theme changes.
	 */
	SpinnerAdapter sLangAdapter;

	/**
	 * Keys of each row map built in LoadDateListView; the same keys are bound to row views through
	 * the from/to arrays there.
	 */
	final String ATTRIBUTE_NAME_NAME = "name";
	final String ATTRIBUTE_NAME_COUNT = "count";
	final String ATTRIBUTE_NAME_CHECK = "check";
	final String ATTRIBUTE_NAME_LANG = "lang";
	/**
	 * Spinner order matters: positions 0 to 3 map to the codes "ru", "en", "de" and "fr" in
	 * onItemSelected, and iaImage supplies the flag for the same position.
	 */
	String[] saLanguage = {"\u0420\u0443\u0441c\u043a\u0438\u0439", "English", "Deutsch", "Fran\u0441ais"};
	Integer[] iaImage = new Integer[] {R.drawable.lang_ru, R.drawable.lang_en, R.drawable.lang_de, R.drawable.lang_fr};

	// локализация
	Resources localResources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.config);  

		//БД
		try {
			// A constructor failure is swallowed here, leaving dbHelper null.
			dbHelper = new DBHelper(this);
		} catch (Exception e) {
		}
		
		// BANNER
		AdView adView = (AdView) findViewById(R.id.adViewOp);
		// The banner in adViewOp is requested here on every start, whatever bViewPub holds.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// инициализируем 
		llConfig = (LinearLayout) this.findViewById(R.id.illConfig);		
		llExampleText = (LinearLayout) this.findViewById(R.id.illExampleText);		
		tvExampleText = (TextView) this.findViewById(R.id.itvExampleText);		
		tvFontSize = (TextView) this.findViewById(R.id.itvFontSize);		
		tvTextLess = (TextView) this.findViewById(R.id.itvTextLess);		
		tvTextMore = (TextView) this.findViewById(R.id.itvTextMore);		
		sbTextSize = (SeekBar) this.findViewById(R.id.isbTextSize);		
		tvDayNight = (TextView) this.findViewById(R.id.itvDayNight);		
		rbDayDesc = (RadioButton) this.findViewById(R.id.irbDayDesc);		
		rbNightDesc = (RadioButton) this.findViewById(R.id.idbNightDesc);		
		tvNameConfig = (TextView) this.findViewById(R.id.itvNameConfig);	
		ibBackConfig = (ImageButton) this.findViewById(R.id.iibBackConfig);	
		tvLangInterfaceConfig = (TextView) this.findViewById(R.id.itvLangInterfaceConfig);
		tvLangBook = (TextView) this.findViewById(R.id.itvLangBook);
		llPubConfig = (LinearLayout) this.findViewById(R.id.illPubConfig);		

		// обработчики нажатий
		ibBackConfig.setOnClickListener(this);
		sbTextSize.setOnSeekBarChangeListener(this);
		rbDayDesc.setOnClickListener(this);
		rbNightDesc.setOnClickListener(this);

		// получаем данные из preferences
		SharedPreferences myPrefs = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		sLanguage = myPrefs.getString("sLanguage", "en");
		iDayNight = myPrefs.getInt("iDayNight", 0);

		// определяем объект resources
		Resources base_resource = getResources();
		Locale locale = new Locale(sLanguage);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Same assets and display metrics as the app's resources, but with the locale from
		// preferences, so getString on localResources returns text in the chosen language rather
		// than the system one.
		localResources = new Resources(base_resource.getAssets(), base_resource.getDisplayMetrics(), config);

		// SPINNERS ==============================================
		Spinner	spinner = (Spinner) findViewById(R.id.isSelectLang);
		sLangAdapter = new SpinnerAdapter(this, R.layout.spinner_value_layout, saLanguage, iaImage);
		spinner.setAdapter(sLangAdapter);
		// Preselects the spinner by comparing the localized R.string.lang against the saLanguage
		// labels. For example, when that string equals "Deutsch", position 2 is selected. If no
		// label matches, the spinner keeps its default position.
		if (localResources.getString(R.string.lang).compareTo("\u0420\u0443\u0441c\u043a\u0438\u0439") == 0) {
			spinner.setSelection(0);}
		if (localResources.getString(R.string.lang).compareTo("English") == 0) {
			spinner.setSelection(1);}
		if (localResources.getString(R.string.lang).compareTo("Deutsch") == 0) {
			spinner.setSelection(2);}
		if (localResources.getString(R.string.lang).compareTo("Fran\u0441ais") == 0) {
			spinner.setSelection(3);}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					String Lang = "en";
					// An unknown position keeps the "en" fallback set just above.
					if (position == 0) Lang = "ru";
					if (position == 1) Lang = "en";
					if (position == 2) Lang = "de";
					if (position == 3) Lang = "fr";
					SharedPreferences myPrefs = Config.this.getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
			    	Editor edd = myPrefs.edit();
    				edd.putString("sLanguage", Lang);
    				// Committed before LoadDateListView runs, because that method rereads
    				// sLanguage from preferences rather than using the static field.
    				edd.commit();
					// The static sLanguage still holds the previous language here, so this
					// comparison detects a real change. Choosing the same language sets REFRESH
					// back to 0.
					if (sLanguage.compareTo(Lang) != 0)
						PhoneMain.REFRESH = 1;
					else
						PhoneMain.REFRESH = 0;							
					sLanguage = Lang;
					// сохраняем инфу
					SaveInfoChechBox();
					// обновляем данные 
					LoadDateListView();
				} catch (Exception e) {
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// SPINNERS ==============================================
				
		// Баннер
		VisibleOrGonePub();
		
		LoadDateListView();
	} 

	
	// отоброжаем или прячем рамку баннера
	public void VisibleOrGonePub() {
		// When bViewPub is true the frame stays hidden until an ad actually loads. Any exception,
		// including a missing view, is swallowed and leaves the frame as it was.
		try {
			SharedPreferences myPrefs = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
			bViewPub = myPrefs.getBoolean("bViewPub", true);
			
			if (bViewPub) {
					// устанавливаем видимость не видимые данной рамки с баннером 
					llPubConfig.setVisibility(View.GONE);
			
					// BANNER =====================================================================================================================
					AdViewConfig = (AdView) findViewById(R.id.adViewOp);
					AdRequest adRequest = new AdRequest.Builder().build();
					AdViewConfig.loadAd(adRequest);
					AdViewConfig.setAdListener(new AdListener() {
				    @Override
				    
				    // баннер появляется
				    public void onAdLoaded() {
				    	// показываем рамку с баннером
				    	llPubConfig.setVisibility(View.VISIBLE);
				    }
					
				    // баннер исчезает
				    @Override
				    public void onAdClosed() {
				    	llPubConfig.setVisibility(View.GONE);
				    	// Closing the ad destroys the view and stores bViewPub as false, so later
				    	// visits take the else branch and keep the frame hidden.
				    	if (AdViewConfig != null) AdViewConfig.destroy();
				    	// сохраняем в настройки инфу о том, что баннер был закрыт
				    	bViewPub = false;
				    	SharedPreferences myPrefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
				    	Editor eddPub = myPrefs.edit();
				    	eddPub.putBoolean("bViewPub", bViewPub);
				    	eddPub.commit();
				    }

				    @Override
				    public void onAdLeftApplication() {}
					});
					// BANNER =====================================================================================================================
			} else {
				llPubConfig.setVisibility(View.GONE);
			}
		} catch (NullPointerException e) {
		} catch (Exception e) {
		}
	}
	
	
	
	// загружаем данные в лист
	public void LoadDateListView() {
		
		// получаем данные из preferences
		SharedPreferences myPrefs = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// The preferences are the source of truth, so callers must commit their edits before
		// calling this method.
		sLanguage = myPrefs.getString("sLanguage", "en");
		iDayNight = myPrefs.getInt("iDayNight", 0);
		iTextsize = myPrefs.getInt("iTextsize", 12);

		try {
			// Hands the theme value to SpinnerAdapter before asking it to redraw. The try block
			// tolerates sLangAdapter not being set yet.
			SpinnerAdapter.DayNight = iDayNight;
			sLangAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
				
		// определяем объект resources
		Resources base_resource = getResources();
		Locale locale = new Locale(sLanguage);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		localResources = new Resources(base_resource.getAssets(), base_resource.getDisplayMetrics(), config);
		
		// устанавливаем значение в текствью
		tvExampleText.setText(localResources.getString(R.string.example_text));
		tvFontSize.setText(localResources.getString(R.string.font_size));
		tvTextLess.setText(localResources.getString(R.string.less));
		tvTextMore.setText(localResources.getString(R.string.more));
		tvDayNight.setText(localResources.getString(R.string.day_night));
		rbDayDesc.setText(localResources.getString(R.string.day));
		rbNightDesc.setText(localResources.getString(R.string.night));
		tvNameConfig.setText(localResources.getString(R.string.congif));
		tvLangInterfaceConfig.setText(localResources.getString(R.string.lang_interface));
		tvLangBook.setText(localResources.getString(R.string.lang_book));

		////////// выводим значения всех книг на разных языках
		// Создадим коллекцию для хранения данных
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	    // БД
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	// One row per language among the 'book' entries. max(view_book) is 1 if any book in that
    	// language is visible, and count(*) gives the number of books. For example, three German
    	// books with view_book 0, 1 and 0 give one "de" row with view_book 1 and count 3.
    	String selectQuery = " SELECT language, max(view_book) view_book, count(*) count_book FROM mybookseting WHERE type like 'book' GROUP BY language ";
		Cursor c = db.rawQuery(selectQuery, null);
		Map<String, Object> m;
		if (c.moveToFirst()) {
			do {
				m = new HashMap<String, Object>();
				// The display name comes from a string resource named "language_" plus the stored
				// code, looked up by identifier and read through localResources so it appears in
				// the interface language.
				m.put(ATTRIBUTE_NAME_NAME, localResources.getString(getResources().getIdentifier("language_" + c.getString(c.getColumnIndex("language")), "string", getPackageName())));
				// Shown as the number followed by the localized "count_book" text, e.g. "3 " plus
				// that string.
				m.put(ATTRIBUTE_NAME_COUNT, c.getString(c.getColumnIndex("count_book")) + " " + localResources.getString(getResources().getIdentifier("count_book", "string", getPackageName())));
				// The raw language code is also bound to a row view so SaveInfoChechBox can read
				// it back as the update key.
				m.put(ATTRIBUTE_NAME_LANG, c.getString(c.getColumnIndex("language")));
				// Only a value of exactly 1 ticks the box; any other value leaves it unticked.
				if (c.getInt(c.getColumnIndex("view_book")) == 1)
					m.put(ATTRIBUTE_NAME_CHECK, true);
				else					
					m.put(ATTRIBUTE_NAME_CHECK, false);
				data.add(m);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		// размер шрифта и цвета в текущем режиме
		tvExampleText.setTextSize(iTextsize);
		// Inverse of onStopTrackingTouch: a stored size of 12 puts the seek bar at progress 2.
		sbTextSize.setProgress(iTextsize - 10);
		// Day and night branches set the same views, each with its own fixed pair of background
		// and text colours.
		if (iDayNight == 0) {
			rbDayDesc.setChecked(true);
			rbNightDesc.setChecked(false);
			llConfig.setBackgroundColor(Color.parseColor("#eeeeee"));
			llExampleText.setBackgroundColor(Color.parseColor("#eeeeee"));
			tvExampleText.setBackgroundColor(Color.parseColor("#eeeeee"));
			tvFontSize.setBackgroundColor(Color.parseColor("#cbe5b3"));
			tvFontSize.setTextColor(Color.parseColor("#605a5d"));
			tvDayNight.setBackgroundColor(Color.parseColor("#cbe5b3"));
			tvDayNight.setTextColor(Color.parseColor("#605a5d"));
			tvLangInterfaceConfig.setBackgroundColor(Color.parseColor("#cbe5b3"));
			tvLangInterfaceConfig.setTextColor(Color.parseColor("#605a5d"));
			tvLangBook.setBackgroundColor(Color.parseColor("#cbe5b3"));
			tvLangBook.setTextColor(Color.parseColor("#605a5d"));
		} else {
			rbDayDesc.setChecked(false);
			rbNightDesc.setChecked(true);
			llConfig.setBackgroundColor(Color.parseColor("#2c2c2c"));
			llExampleText.setBackgroundColor(Color.parseColor("#2c2c2c"));
			tvExampleText.setBackgroundColor(Color.parseColor("#2c2c2c"));
			tvFontSize.setBackgroundColor(Color.parseColor("#373f2f"));
			tvFontSize.setTextColor(Color.parseColor("#dcebcd"));
			tvDayNight.setBackgroundColor(Color.parseColor("#373f2f"));
			tvDayNight.setTextColor(Color.parseColor("#dcebcd"));
			tvLangInterfaceConfig.setBackgroundColor(Color.parseColor("#373f2f"));
			tvLangInterfaceConfig.setTextColor(Color.parseColor("#dcebcd"));
			tvLangBook.setBackgroundColor(Color.parseColor("#373f2f"));
			tvLangBook.setTextColor(Color.parseColor("#dcebcd"));
		}

		// массив имен атрибутов, из которых будут читаться данные
		String[] from = { ATTRIBUTE_NAME_NAME, ATTRIBUTE_NAME_CHECK, ATTRIBUTE_NAME_COUNT, ATTRIBUTE_NAME_LANG };
		// массив ID View-компонентов, в которые будут вставлять-
		// ся данные
		final int[] to = { R.id.itvSelectOption, R.id.icbCheckBox, R.id.itvCountBook, R.id.itvLangBook };
		// создаем адаптер
		SimpleAdapter sAdapter;
		// Separate row layouts per theme, since the row colours are not set in code.
		if (iDayNight == 0)
			sAdapter = new SimpleAdapter(this, data, R.layout.item_lang_day, from, to);
		else
			sAdapter = new SimpleAdapter(this, data, R.layout.item_lang_night, from, to);
		lvSimpleConfig = (ListView) this.findViewById(R.id.ilvSimpleConfig);
		
		lvSimpleConfig.setAdapter(sAdapter);
		
		// Called after setAdapter so it works on the rows of the newly built list.
		Utility.setListViewHeightBasedOnChildren(lvSimpleConfig);

	}

	@Override
	public void onClick(View v) {

		// получаем данные из preferences
		SharedPreferences myPrefs = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		Editor edd = null;

		switch (v.getId()) {

		// назад
		case R.id.iibBackConfig:
			// Saves checkbox states before finish() so the database is current when the previous
			// screen reads it.
			SaveInfoChechBox();
			finish();			
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
			
		// ДЕНЬ
		case R.id.irbDayDesc:
			// The theme is committed before LoadDateListView, which reads iDayNight back from
			// preferences. REFRESH is set even when the chosen theme was already active.
			edd = myPrefs.edit();
			edd.putInt("iDayNight", 0);
			edd.commit();
			SaveInfoChechBox();
			LoadDateListView();
			PhoneMain.REFRESH = 1;
			break;
			
		// НОЧЬ
		case R.id.idbNightDesc:
			edd = myPrefs.edit();
			edd.putInt("iDayNight", 1);
			edd.commit();
			SaveInfoChechBox();
			LoadDateListView();
			PhoneMain.REFRESH = 1;
			break;
			
		}

	}

	////////////////// сохраняем чек боксы
	public void SaveInfoChechBox() {
		try {
			// БД
 	        SQLiteDatabase db = dbHelper.getWritableDatabase();
 	        
 	        ContentValues cv;
			CheckBox cb;
			TextView tv;
			int r;
			
			cv = new ContentValues();
			
			// перебираем все строки в листе
			for(int x = 0; x < lvSimpleConfig.getChildCount(); x++) {
				cb = (CheckBox) lvSimpleConfig.getChildAt(x).findViewById(R.id.icbCheckBox);
				tv = (TextView) lvSimpleConfig.getChildAt(x).findViewById(R.id.itvLangBook);
				
				if (cb.isChecked()) {
					// видимость для книги включена
					try { 
						cv.clear();
						cv.put("view_book", 1);
						// The view_book = 0 condition means only rows whose state actually changes
						// are updated, so r > 0 signals a real change. The language code is
						// matched with LIKE, without wildcards, against the row's code text.
						r = db.update("mybookseting", cv, "view_book = 0 and type like 'book' and language like ?", new String[] { tv.getText().toString().trim() });
						if (r > 0) PhoneMain.REFRESH = 1;
					} catch (Exception e) {
					}
				} else {
					// видимость для книги отсутствует
					try { 
						cv.clear();
						cv.put("view_book", 0);
						// Mirror of the checked branch: hides books that are currently visible and
						// flags a refresh only if some row changed.
						r = db.update("mybookseting", cv, "view_book = 1 and type like 'book' and language like ?", new String[] { tv.getText().toString().trim() });
						if (r > 0) PhoneMain.REFRESH = 1;
					} catch (Exception e) {
					}
				}
				
			}
			
 	        db.close();
		} catch (Exception e) {
		}
	}
	
	// назад
	@Override
	public void onBackPressed() {
		try {
				// Same save, finish and slide animation as the back button in onClick, followed by
				// the default back handling.
				SaveInfoChechBox();
				finish();			
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		} catch (Exception e) {
		}
		super.onBackPressed();
   }
	
	/**
	 * Empty, so the sample text does not follow the thumb while dragging; the size is applied only
	 * when the touch ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Size is the progress plus 10, so progress 0 gives 10 and progress 8 gives 18. The same
		// value is stored as iTextsize.
		tvExampleText.setTextSize(sbTextSize.getProgress() + 10);

		// запоминаем в предпочтения значение шрифта
		SharedPreferences myPrefs = getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		Editor edd = myPrefs.edit();
		edd.putInt("iTextsize", sbTextSize.getProgress() + 10);
		edd.commit();

		// сохраняем инфу по видимости языков для книг - чек боксы
		SaveInfoChechBox();
	}

}
