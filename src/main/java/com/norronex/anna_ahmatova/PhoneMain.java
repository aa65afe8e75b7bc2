/*
 * Shows the EPUB books bundled in the app's assets as a list, using a SQLite table "mybookseting"
 * as the catalogue. On the first creation in a process, MyTask runs in the background. It marks
 * every book row as absent, then walks the .epub assets. For each one it flags the row present, or
 * inserts it, fills in metadata read with epublib, and writes a PNG cover under external storage.
 * Finally it deletes rows still flagged absent. onPostExecute then calls LoadDateListView, which
 * fills the ListView from the table. A running task is handed to the recreated activity through
 * onRetainNonConfigurationInstance and relinked. Language, day/night mode, bookmark and ad flag
 * come from the preferences file named after the package plus "_preferences".
 */
package com.norronex.anna_ahmatova;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Date;
import nl.siegmann.epublib.domain.Metadata;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;

public class PhoneMain extends Activity implements View.OnClickListener{

	/**
	 * onResume checks this flag: the value 1 makes it reset the flag to 0 and rebuild the whole
	 * list; any other value only refreshes the bookmark icons.
	 */
	public static int REFRESH = 0;
	/**
	 * Stays 0 until a creation without a retained task; that creation sets it to 1. Being static,
	 * it lasts as long as the process, so later creations skip the asset scan and read the list
	 * straight from the database.
	 */
	public static int LOAD_BOOK = 0;
	
	/**
	 * Read from the preference "bViewPub" (default true); set to false and saved once an ad has
	 * been closed, so later launches take the branch that hides the ad area.
	 */
	public static boolean bViewPub = true;
	// Аbout language
	public static String sLanguage = "";
	/**
	 * 0 selects the item_day row layout; any other value selects item_night.
	 */
	public static int iDayNight = 0;
	/**
	 * name_book of the bookmarked book; the list row whose name_book equals it gets the signet_add
	 * icon.
	 */
	public static String sSignetBook = "";
	/**
	 * Resources built with a locale taken from sLanguage, so strings fetched through it follow the
	 * chosen language rather than the device setting.
	 */
	Resources localResources;
	
	/**
	 * If the constructor throws, the exception is dropped and this field stays null.
	 */
	DBHelper dbHelper;
	// расположение книг
	private String bookPath;
	// расположение обложек
	private String bookPathCover;
	// View_Element
    TextView tvAppNameMain;
    ImageButton ibConfigMain;
    ProgressBar pbLoadBook;
    TextView tvLoadText;
    ProgressBar pbLoad;
    /**
     * Container for the ad view; kept hidden until an ad has loaded.
     */
    LinearLayout llPubMain;
	// pub
    AdView AdViewMain;
    // ListView
    ListView lvSimple;
    // LoadAsyncTask
    MyTask mytask;
    
    // Наименование атрибутов
    final String ATTRIBUTE_NAME_NAME = "name";
    /**
     * These keys name the entries of each row map, and the from arrays bind them, position by
     * position, to the view ids in the to arrays.
     */
    final String ATTRIBUTE_NAME_GENRE = "genre";
    final String ATTRIBUTE_NAME_AUTHOR = "author";
    final String ATTRIBUTE_NAME_YEAR = "year";
    final String ATTRIBUTE_NAME_TRANSLATED = "translated";
	final String ATTRIBUTE_NAME_IMAGE = "image";
	final String ATTRIBUTE_NAME_IMAGE_LANG = "image_lang";
	/**
	 * Holds a drawable resource id as an Integer; onResume turns it back into a resource name to
	 * find the bookmarked row.
	 */
	final String ATTRIBUTE_NAME_IMAGE_SIGNET = "image_signet";
	/**
	 * Holds the asset file name; it is passed to Cuprins when a row is tapped.
	 */
	final String ATTRIBUTE_NAME_BOOK = "book";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android refuses window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_main);
		
		// DB
    	try{
    		dbHelper = new DBHelper(this);
    	}
    	catch(Exception ex){}
		
    	tvAppNameMain = (TextView) findViewById(R.id.itvAppNameMain);
		ibConfigMain = (ImageButton) findViewById(R.id.iibConfigMain);
		pbLoadBook = (ProgressBar) findViewById(R.id.ipbLoadBook);
		pbLoad = (ProgressBar) findViewById(R.id.ipbLoad);
		tvLoadText = (TextView) findViewById(R.id.itvLoadText);
		llPubMain = (LinearLayout) findViewById(R.id.illPubMain);
    	
    	ibConfigMain.setOnClickListener(this);

    	// About language
    	SharedPreferences myPrefs = this.getSharedPreferences(this.getPackageName() + "_preferences",	MODE_PRIVATE);
    	// Falls back to "en" when no language has been stored.
    	PhoneMain.sLanguage = myPrefs.getString("sLanguage", "en");
    	// эта запись для переключения языка, во многом прикол
		Resources res = getResources();
		Locale locale = new Locale(PhoneMain.sLanguage); 
		// Changes the JVM default locale for the whole process, not only for this screen.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// A separate Resources object with the chosen locale. getResources() still serves
		// identifier lookups elsewhere, while text comes from this one.
		localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), config);
		tvAppNameMain.setText(localResources.getString(R.string.app_name));
		tvLoadText.setText(localResources.getString(R.string.loading));
		
		// check/create folder on SDcad, where save epub file
		bookPath = Environment.getExternalStorageDirectory() + "/epub/";
		dirChecker(bookPath);
		
		// Covers are stored here under the asset name with ".epub" replaced by ".png", e.g.
		// "poems.epub" gives "poems.png".
		bookPathCover = Environment.getExternalStorageDirectory() + "/epub/cover/";
		dirChecker(bookPathCover);
		
    	VisibleOrGonePub();
		
		// count the epub books in assets
        AssetManager myAssetManager = getApplicationContext().getAssets();
		// Counts the assets in the assets root whose names contain ".epub". The count becomes the
		// progress bar maximum and the value MyTask compares with the number of rows in the
		// database.
		int allBookAssets = 0;
		try {
			String[] Files = myAssetManager.list("");
			for (int i = 0; i<Files.length; i++) {
        		if (CheckMass(Files[i],".epub")) allBookAssets++;
        	}
			// for ProgressBar (2)
			pbLoadBook.setMax(allBookAssets);
        } catch (Exception ex) {}
		
		// Non-null only when the previous instance was destroyed for a configuration change while
		// the task was still running, since onRetainNonConfigurationInstance returns the task
		// field.
		mytask = (MyTask) this.getLastNonConfigurationInstance();
		 if (mytask != null) {
			 // если AsyncTask уже запущен (при смене ориентации)							  
			 pbLoadBook.setVisibility(ProgressBar.VISIBLE);
			 pbLoad.setVisibility(ProgressBar.VISIBLE);
			 tvLoadText.setVisibility(TextView.VISIBLE);
			 // Points the running task at this new instance so progress and completion reach the
			 // new views.
			 mytask.link(this); // пересоздаем связь с активити
		 } else {
			 // Only the first creation in the process scans the assets; later ones build the list
			 // from the existing table.
			 if (PhoneMain.LOAD_BOOK == 0) {
		         // создаем новый поток
		    	 mytask = new MyTask();
		    	 mytask.link(this); // связываем поток c активити
		    	 // The asset count arrives in doInBackground as countBookInAssets[0].
		    	 mytask.execute(allBookAssets); // запускаем поток
		     }else {
		    	 LoadDateListView(); 
		     }
			 // Reached only when no retained task exists, so relinking after a rotation leaves the
			 // flag as it was.
			 PhoneMain.LOAD_BOOK = 1;
		 }
		
		
	}

    /**********************************************************************************************/
    /** VisibleOrGonePub ******************************************************************************/
    /**********************************************************************************************/
    public void VisibleOrGonePub(){
    	try{
    		// About pub
            SharedPreferences myPrefs = this.getSharedPreferences(
            											this.getPackageName() + "_preferences",
            											MODE_PRIVATE);
            
        	// Defaults to true, so ads are requested until an ad has been closed once.
        	bViewPub = myPrefs.getBoolean("bViewPub", true); 
    		
    		if (bViewPub){
    			// Hidden first so no empty space is shown; onAdLoaded makes it visible.
    			llPubMain.setVisibility(LinearLayout.GONE);
    		    
    			AdViewMain = (AdView) findViewById(R.id.adViewM);
    			AdRequest adRequest = new AdRequest.Builder().build();
    			AdViewMain.loadAd(adRequest);
    			
    	  	    // onAdClosed hides the area, destroys the view and stores false, so
    	  	    // VisibleOrGonePub takes the other branch from then on.
    	  	    AdViewMain.setAdListener(new AdListener() { 
    	  	    	@Override
    	        	public void onAdLoaded() {
    	        		llPubMain.setVisibility(LinearLayout.VISIBLE);
    	        	}
    	  	    	@Override
    	        	public void onAdClosed() {
    	    			llPubMain.setVisibility(LinearLayout.GONE);
    	    			if (AdViewMain != null) AdViewMain.destroy();
    	    			bViewPub = false;
    	    			
    	    			SharedPreferences myPrefs = PhoneMain.this.getSharedPreferences(PhoneMain.this.getPackageName() + "_preferences",	MODE_PRIVATE);
    	    			SharedPreferences.Editor eddPub = myPrefs.edit();
    	    			eddPub.putBoolean("bViewPub", bViewPub);
    	    			// commit writes the preference synchronously on the calling thread.
    	    			eddPub.commit();
    	        	}
    	  	    	@Override
    	        	public void onAdLeftApplication() {}
    	 	    });
        	}else{
        		llPubMain.setVisibility(LinearLayout.GONE);
        	}

    	}
		catch(NullPointerException ex){
			// NullPointerException - для PUBSDK 
		}
		catch(Exception ex){
			// для остальных случаев
		}
    }
    
	/**********************************************************************************************/
	/** SaveFileEpubSdCad **********************************************************************************/
	/**********************************************************************************************/
	private void SaveFileEpubSdCad(){
        // Copies each asset whose name contains ".epub" into bookPath; copy leaves files that
        // already exist untouched.
        AssetManager myAssetManager = getApplicationContext().getAssets();
        
        try {
			String[] Files = myAssetManager.list("");
			Toast.makeText(
					getApplicationContext(), 
					Files[0]+", "+Files[1], 
					Toast.LENGTH_LONG)
					.show();
			dirChecker(bookPath);
			for (int i = 0; i<Files.length; i++) {
        		if (CheckMass(Files[i],".epub")) {
        			copy(Files[i],bookPath);			
        		}
        	}
        } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**********************************************************************************************/
	/** CheckMass *************************************************************************************/
	/**********************************************************************************************/
	public static boolean CheckMass(String tFiles,String type){
		// Returns true when type occurs anywhere in tFiles, ignoring case, not only at the end.
		// For "Poems.EPUB" and ".epub", k2 runs from 0 to 10-5=5 and matches at k2=5. If type is
		// longer than tFiles, the loop never runs and the result is false.
		boolean res = false;
		
		// The upper bound keeps substring inside the string: the last start index is length
		// difference, so the window ends exactly at the last character.
		for (int k2 = 0; k2 <= tFiles.length()-type.length(); k2++) {
        	String sTemp1 = tFiles.toLowerCase().substring(k2, type.length()+k2);
        	if (sTemp1.compareTo(type.toLowerCase())==0) {
        		res = true;
        		break;
        	}
		}
		return res;
	}
	
    /**********************************************************************************************/
    /** dirChecker ************************************************************************************/
    /**********************************************************************************************/
    private void dirChecker(String dir) {
    	// mkdirs also creates missing parent folders; its boolean result is ignored.
    	File Directory = new File(dir);
   	    if (!Directory.exists()) {
		   Directory.mkdirs();
	    }
   }
    
    /**********************************************************************************************/
	/** copy ***************************************************************************************/
	/**********************************************************************************************/
	private boolean copy(String fileName, String dir) {
	     boolean resCopy = false;
	     
	     try {
			resCopy = false;
			AssetManager am = getAssets();
			File destinationFile = new File(dir+fileName);
			// An existing destination is never overwritten; in that case the method returns false.
			if(!destinationFile.exists()) {
				//Open the asset file as the input stream
				InputStream myInput = am.open(fileName);
			    //Open the destination file as the output stream
			    OutputStream myOutput = new FileOutputStream(destinationFile);
			    //transfer bytes from the inputfile to the outputfile
			    byte[] buffer = new byte[1024];
			    int length;
			    // read returns -1 at end of stream, so the loop stops on the first non-positive
			    // count.
			    while ((length = myInput.read(buffer))>0){
			    	myOutput.write(buffer, 0, length);
			    }
			    //Close the output stream
			    myOutput.close();
			    // Set only after every byte has been written and the output closed; any exception
			    // leaves it false.
			    resCopy = true;
			}
		} 
	     catch (Exception e) {
		}
	     
	     return resCopy;
	}
	
	
	/**********************************************************************************************/
	/** LoadDateListView ******************************************************************************/
	/**********************************************************************************************/
	private void LoadDateListView(){
	 	
 		// убрать все связанное с Progress Bar
	    pbLoadBook.setVisibility(ProgressBar.GONE);
		// The list is about to be shown, so every progress view is hidden.
		pbLoad.setVisibility(ProgressBar.GONE);
		tvLoadText.setVisibility(TextView.GONE);
		
		// About language
    	SharedPreferences myPrefs = this.getSharedPreferences(this.getPackageName() + "_preferences",	MODE_PRIVATE);
    	sLanguage = myPrefs.getString("sLanguage", "en");
    	iDayNight = myPrefs.getInt("iDayNight", 0);
    	// Re-read here because Config or the reader screen may have changed these stored values
    	// since onCreate.
    	sSignetBook = myPrefs.getString("sSignetBook", "");
		// эта запись для переключения языка, во многом прикол
		Resources res = getResources();
		Locale locale = new Locale(sLanguage); 
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), config);
		tvAppNameMain.setText(localResources.getString(R.string.app_name));
		
 		// упаковываем данные в понятную для адаптера структуру
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
 	  
 	    	// Rows must be books with view_book = 1 and exist_assets = 1, and they come back
 	    	// sorted by title. MyTask maintains exist_assets.
 	    	SQLiteDatabase db = dbHelper.getWritableDatabase();
 	       	String selectQuery = " SELECT * FROM mybookseting WHERE type like 'book' and view_book = 1 and exist_assets = 1 ORDER BY title";
 	       	Cursor c = db.rawQuery(selectQuery, null);
 	       	// An empty result leaves data empty, so the list shows no rows.
 	       	if (c.moveToFirst() == true) {
 	       		do {
 	       			 Map<String, Object> m;
 	       			 m = new HashMap<String, Object>();
 	      			 
 	      			 m.put(ATTRIBUTE_NAME_NAME, c.getString(c.getColumnIndex("title")));
 	      			 m.put(ATTRIBUTE_NAME_BOOK, c.getString(c.getColumnIndex("name_book")));
      				try{
      					// A NULL id_caption makes getString return null. The length call then
      					// throws, and the catch leaves the row without a genre entry. The label
      					// comes from the string named "genre" read through localResources.
      					if (c.getString(c.getColumnIndex("id_caption")).length()>0) m.put(ATTRIBUTE_NAME_GENRE,localResources.getString(getResources().getIdentifier("genre", "string", getPackageName())) + " " + c.getString(c.getColumnIndex("id_caption")));
      				} 
      				catch (Exception e) {}
      				
 	      			// Year and translator are added only when non-empty, each prefixed by its
 	      			// label in the chosen language.
 	      			if (c.getString(c.getColumnIndex("year")).length()>0) m.put(ATTRIBUTE_NAME_YEAR,localResources.getString(getResources().getIdentifier("year", "string", getPackageName())) + " " + c.getString(c.getColumnIndex("year")));
 	      			if (c.getString(c.getColumnIndex("translated")).length()>0)	m.put(ATTRIBUTE_NAME_TRANSLATED,localResources.getString(getResources().getIdentifier("translated", "string", getPackageName())) + " " + c.getString(c.getColumnIndex("translated")));

    				try{
 	      				// Builds the name from the language code, e.g. "ru" gives "lang_ru".
 	      				// getIdentifier returns 0 when no such drawable exists, and 0 is stored
 	      				// then.
 	      				int resID = getResources().getIdentifier("lang_"+c.getString(c.getColumnIndex("language")) , "drawable", getPackageName());
 	      				m.put(ATTRIBUTE_NAME_IMAGE_LANG, resID);
 	      			}
 	      			catch (Exception e){}
 	      			
 	      			// иконка закладки
 	      			try{
 	      				// Exactly one of two drawables is stored per row; onResume depends on
 	      				// these two names to move the bookmark.
 	      				if (sSignetBook.compareTo(c.getString(c.getColumnIndex("name_book")))==0) {
 	      					int resID = getResources().getIdentifier("signet_add" , "drawable", getPackageName());
 	      					m.put(ATTRIBUTE_NAME_IMAGE_SIGNET, resID);
 	      				}else {
 	      					int resID = getResources().getIdentifier("black" , "drawable", getPackageName());
	 	      				m.put(ATTRIBUTE_NAME_IMAGE_SIGNET, resID);
 	      				}
 	      			}
 	      			catch (Exception e){}
 	      			
 	      			try{
 	     			 	// The cover path is stored even if no PNG was written, for a book whose
 	     			 	// cover could not be decoded.
 	     			 	File file = new File(bookPathCover,c.getString(c.getColumnIndex("name_book")).replace(".epub", ".png"));
 	     			 	String sDirectFile = file.getAbsolutePath();
 	     			 	m.put(ATTRIBUTE_NAME_IMAGE, sDirectFile);
 	     			}
 	     			 catch (Exception ex){
 	     			 }
 	      			 data.add(m);
 	      			 
 	       		} while (c.moveToNext());
 	       	}  
 	       	c.close();
 	        db.close();
       
        // массив имен атрибутов, из которых будут читаться данные
        String[] from = { ATTRIBUTE_NAME_NAME, 
        							ATTRIBUTE_NAME_GENRE, 
        							ATTRIBUTE_NAME_YEAR, 
        							ATTRIBUTE_NAME_IMAGE,
        							ATTRIBUTE_NAME_BOOK,
        							ATTRIBUTE_NAME_TRANSLATED,
        							ATTRIBUTE_NAME_IMAGE_LANG,
        							ATTRIBUTE_NAME_IMAGE_SIGNET
        							};
        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to = { R.id.tvTextName, 
        							R.id.tvTextSubject, 
        							R.id.tvTextYear, 
        							R.id.ivImg, 
        							R.id.tvNameBook, 
        							R.id.tvTextTranslated, 
        							R.id.ivImgLang,
        							R.id.ivImgSignet
        							};

        // создаем адаптер
        SimpleAdapter sAdapter;
        // Both layouts use the same from/to mapping; only the row layout differs.
        if (iDayNight == 0){
        	sAdapter = new SimpleAdapter(this, data, R.layout.item_day, from, to);
        }else{
        	sAdapter = new SimpleAdapter(this, data, R.layout.item_night, from, to);
        }
        
    	lvSimple = (ListView) findViewById(R.id.lvSimple);
        // определяем список и присваиваем ему адаптер
        lvSimple.setAdapter(sAdapter);
        
        //Обработчик нажатия на ListItem
    	lvSimple.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the tapped row's asset file name to Cuprins; any failure is swallowed and
				// nothing opens.
				try{
					// Получаем адаптер ListView
					SimpleAdapter adapter = (SimpleAdapter)lvSimple.getAdapter();
					// Получаем выбранный ListItem
				    Map<String, Object> m = (Map<String, Object>)adapter.getItem(position);
				    // Переход к следующему Activity 
					Intent intent=new Intent();
					intent.setClass(PhoneMain.this, Cuprins.class);
					intent.putExtra(Cuprins.NAME_BOOK, m.get(ATTRIBUTE_NAME_BOOK).toString());
					startActivity(intent);
					// Called after startActivity so the slide animation applies to this
					// transition.
					PhoneMain.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}catch(Exception ex){}
			}
		});
	}
	
	  
	/**********************************************************************************************/
	/** MyTask **************************************************************************************/
	/**********************************************************************************************/
	class MyTask extends AsyncTask <Integer,Integer,Void>{
		/**
		 * Replaced by link after a rotation. Unlike the implicit outer instance, it always points
		 * at the live activity.
		 */
		PhoneMain activity;
		
		// метод для связывания потока с конкретным activity (используется после смены ориентации) 
		void link(PhoneMain act){
			activity = act;
			// Shows the progress views on whichever instance the task is bound to.
			activity.pbLoadBook.setVisibility(ProgressBar.VISIBLE);
			activity.pbLoad.setVisibility(ProgressBar.VISIBLE);
			activity.tvLoadText.setVisibility(TextView.VISIBLE);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Integer... countBookInAssets) {
			// Number of .epub assets seen so far; it is published as progress, so the bar reads
			// 1..n.
			int countBook = 0;
			// Holds how many book rows existed before the scan; the reset update below returns
			// that count.
			int countBookInBase = 0;
	    	
			try{
	    		 ContentValues cv;
	    		 // dbHelper, bookPathCover and the helpers here belong to the instance that
	    		 // created this inner task, even after link rebinds activity.
	    		 SQLiteDatabase db = dbHelper.getWritableDatabase();
	    		 cv = new ContentValues();

	 	        AssetManager myAssetManager = getApplicationContext().getAssets();
	 	        
	 	       try{
	 	    	  cv.clear();
		 		 cv.put("type", "book");
		 		 cv.put("exist_assets", 0);
		 		 // Marks every book row absent. Each asset found sets its row back to 1, and the
		 		 // delete after the loop removes rows that stayed 0.
		 		 countBookInBase = db.update("mybookseting", cv, "type like 'book'", null);
	  	      }catch (Exception ex) {
	  	    	  // Dialog work must run on the UI thread. Its positive button finishes the
	  	    	  // activity.
	  	    	  activity.runOnUiThread(new Runnable() {
	  	    		  public void run() {
	  	    			  createAndShowDialog(activity.localResources.getString(R.string.sql_lite_exception), activity.localResources.getString(R.string.recommendation)); 
	  	    		  }
	  	    	  });
	 	      }
	 	        
	 	        try {
	 				String[] Files = myAssetManager.list("");
	 				for (int i = 0; i<Files.length; i++) {
	 	        		if (CheckMass(Files[i],".epub")) { 
	 	        			// Update progress bar
	 	        			countBook = countBook + 1;
	 	        			try{
		 					// Triggers onProgressUpdate on the UI thread with the running count.
		 					publishProgress(countBook); // increment progress and call onProgressUpdate //
	 	        				cv.clear();
	 		 					cv.put("type", "book");
	 		 					cv.put("name_book", Files[i]);
	 		 					
	 		     				cv.put("exist_assets", 1);
	 		     				
	 		 					int r=0;
	 	  		      		   	// Flags the matching row present and reports how many rows
	 	  		      		   	// matched. LIKE treats % and _ in the name as wildcards and
	 	  		      		   	// ignores ASCII case.
	 	  		      		   	r = db.update("mybookseting", cv, 
	 	  		      		       			"type like 'book' and name_book like ?", 
	 	  		      		       			new String[]{Files[i]});
	 	  		      		   	
	 							// Metadata is re-read for a new row, or for every asset when the
	 							// row count differs from the asset count. With 3 rows and 4
	 							// assets, all 4 are re-read; with equal counts, existing rows keep
	 							// their stored data.
	 							if (r==0||countBookInBase!=countBookInAssets[0]){
	 								
	 								// Работаем с epub-файлом
	 								String author = "";
	 								String linguist = "";
	 								InputStream epubInputStream=null;
	 								Book book = null;
	 								try{
	 							     epubInputStream = myAssetManager.open(Files[i]);
	 							     book = new EpubReader().readEpub(epubInputStream);
	 									Metadata metaB =  book.getMetadata();
	 									List<Author> AuthorsLink = metaB.getAuthors();
	 									for (Author lAuthor : AuthorsLink){
	 										// Each author overwrites the previous one, so only the
	 										// last author's "first last" is kept.
	 										author = lAuthor.getFirstname() + " " + lAuthor.getLastname();
	 									} // for(Author lAuthor : AuthorsLink)
	 								}catch(Exception ex){
	 									author = "";
	 								} finally {
	 									// Closed in finally so the asset stream is released even
	 									// when parsing fails.
	 									try { if (epubInputStream != null) epubInputStream.close(); } catch (Exception ex) {}
	 								}
	 								
	 								String idCaption = "";
	 								try{
										// If reading failed, book is null and this throws; the
										// catch leaves idCaption empty. The subjects list "[a, b]"
										// becomes "a, b".
										Metadata metaBAnother =  book.getMetadata();
										idCaption = metaBAnother.getSubjects().toString().replace("[", "").replace("]", "");
									}catch(Exception ex){}
	 								String language = "";
			 						try{
										Metadata metaBAnother =  book.getMetadata();
										language = metaBAnother.getLanguage().toString();
									}catch(Exception ex){}
			 						
			 						try{
										Metadata metaBAnother =  book.getMetadata();
										List<Author> AuthorsLink = metaBAnother.getContributors();
										for (Author lAuthor : AuthorsLink){
											// Only contributors whose role is "translator" count,
											// and the last one found wins.
											if (lAuthor.getRelator().toString().toLowerCase().compareTo("translator") == 0){
				 								linguist = lAuthor.getFirstname() + " " + lAuthor.getLastname();
											}
										}
									}catch(Exception ex){
										linguist = "";
									}
   
	 								String year = "";
									try{
										String sYear = "";
										String sCreation = "";
										String sPublication = "";
										
										Metadata metaBAnother =  book.getMetadata();
										List<Date> DatesV = metaBAnother.getDates();
										for (Date lDates : DatesV){
											
											if (lDates.getEvent().toString().compareTo("creation") == 0){
												// Keeps the first four characters, e.g. "1912-03-01"
												// gives "1912". A value shorter than four characters
												// throws, and year stays empty.
												sCreation = lDates.getValue().substring(0, 4); 
											}
											
											if (lDates.getEvent().toString().compareTo("publication") == 0){
												sPublication = lDates.getValue().substring(0, 4); 
											}
										}
										
										if (sCreation.trim().length()>0){
											sYear = sYear + sCreation.trim();
										}
										
										if (sPublication.trim().length()>0){
											if (sYear.trim().length()>0){
												sYear = sYear + ", ";
											}
											// With both dates the result joins them, e.g. "1912,
											// 1940"; with one, only that year.
											sYear = sYear + sPublication.trim();
										}
										
										year = sYear;
									}catch(Exception ex){}	
	 								
	 								try{
	 								    // With a null book this throws first, so the row is
	 								    // written with only type, name_book and exist_assets.
	 								    cv.put("title", book.getTitle());
	 									cv.put("author", author);
	 									cv.put("language", language);
	 									cv.put("translated", linguist);
	 									cv.put("id_caption", idCaption);
	 									cv.put("year", year);
	 									cv.put("view_book", 1);
		 							   
	 									// The cover is rewritten on every re-read, replacing any
	 									// existing PNG.
	 									File file = new File(bookPathCover, Files[i].replace(".epub", ".png"));
		 								Bitmap bm = BitmapFactory.decodeStream(book.getCoverImage().getInputStream());
		 								// No file for a book without a readable cover, so none stands empty.
		 								if (bm != null) {
			 								OutputStream os = new FileOutputStream(file);
			 								bm.compress(Bitmap.CompressFormat.PNG, 100, os);
			 								os.flush();
			 								os.close();
		 								}
	 								}
	 								catch(Exception ex){
	 									
	 								}
	 							   
	 							   // if book not exists in data base
	 							   if (r == 0){
	 								   // r is the count from the presence update above: 0 means no
	 								   // row had this name, so one is inserted.
	 								   db.insert("mybookseting", null, cv);
	 							   }
	 							   else{
	 								   db.update("mybookseting", cv, "type like 'book' and name_book like ?", new String[]{Files[i]});
	 							   }
	 								
	 							} // flag for Insert and Update
	 	        			}catch(Exception ex){
	 	        				// запись в базу не удалась - переходим к следующей книге
	 	        				continue;
	 	        			}
	 							
	 							// изображения создаются в ОБОИХ случаях(при OPT и При OUT)
	 							try{
		 							   // Runs for every asset, re-read or not, but only when its
		 							   // PNG is missing. try-with-resources closes the asset
		 							   // stream.
		 							   if (!new File(bookPathCover+Files[i].replace(".epub", ".png")) .exists()){
			 							   // Работаем с epub-файлом
										    Book book;
										    try (InputStream epubInputStream = myAssetManager.open(Files[i])) {
										 	    book = new EpubReader().readEpub(epubInputStream);
										    }
												File file = new File(bookPathCover, Files[i].replace(".epub", ".png"));
											    Bitmap bm = BitmapFactory.decodeStream(book.getCoverImage().getInputStream());
											    if (bm != null) {
												    OutputStream os = new FileOutputStream(file);
												    bm.compress(Bitmap.CompressFormat.PNG, 100, os);
												    os.flush();
												    os.close();
											    }
		 							   	} // end check/perform exist
	 							}catch(Exception ex){}
	 		        		} // if Files[i]
	 	        	} // for
	 				
	 		    	// Removes rows for books no longer in the assets. It is skipped if listing the
	 		    	// assets threw.
	 		    	db.delete("mybookseting", "type like 'book' and exist_assets = 0", null);
	 	        } catch (IOException e) {
	 				e.printStackTrace();
	 			}
			 	
            db.close();
	    } catch (Exception e){
	    	
	    }
	    
		 
	 	return null;	
   	}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			activity.pbLoadBook.setProgress(values[0]);
			// Shows text such as "<checking_books> 3 / 10", with the maximum taken from the bar.
			activity.tvLoadText.setText(activity.localResources.getString(R.string.checking_books) + " " + values[0] + " / "+ activity.pbLoadBook.getMax());
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Hides the progress views, which LoadDateListView also does itself.
			activity.pbLoadBook.setProgress(0);
			activity.pbLoadBook.setVisibility(ProgressBar.GONE);
			activity.pbLoad.setVisibility(ProgressBar.GONE);
			activity.tvLoadText.setVisibility(TextView.GONE);
			
			// Clearing the field makes onRetainNonConfigurationInstance return null, so a later
			// rotation does not relink a finished task.
			activity.mytask = null; // обязательно указать, что задача закончила выполнение
			activity.LoadDateListView();
		}
	} // MyTask extends AsyncTask
	

	/**********************************************************************************************/
	/** onRetainNonConfigurationInstance **************************************************************/
	/**********************************************************************************************/
	  @Override
	  public Object onRetainNonConfigurationInstance() {
	    // Returns the running task, or null once it has finished.
	    return mytask;
	  }
		
	
	/**********************************************************************************************/	
	/** createAndShowDialog ***************************************************************************/
	/**********************************************************************************************/
	private void createAndShowDialog(String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		// The only button closes this screen.
		builder.setPositiveButton(R.string.yes, 
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//закрываем экран
				PhoneMain.this.finish();
				}
			}
		);
		builder.create().show();
	}
	
	
	/**********************************************************************************************/		
	/** LoadDateListViewSdCard ************************************************************************/
	/**********************************************************************************************/
	private void LoadDateListViewSdCard(){
 		// уставливаем позиции СПИСКА
 		tvAppNameMain.setText(R.string.app_name);

        // упаковываем данные в понятную для адаптера структуру
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
 	  
        File SDFiles = new File(bookPath);    
        // Lists every file in bookPath; only names containing ".epub" are read below.
        File[] Files = SDFiles.listFiles();
        
        for (int i = 0; i<Files.length; i++) {
    		if (CheckMass(Files[i].getName(),".epub")) {
    			try{
        			 Map<String, Object> m;
        			 m = new HashMap<String, Object>();
        			 
        			 // Работаем с epub-файлом
        			 File sdFile = new File(bookPath,Files[i].getName());
 				     InputStream epubInputStream = new FileInputStream(sdFile);
 				     Book book = new EpubReader().readEpub(epubInputStream);
 				     
 				    String author = "";
					try{
						Metadata metaB =  book.getMetadata();
						List<Author> AuthorsLink = metaB.getAuthors();
						for (Author lAuthor : AuthorsLink){
							author = lAuthor.getFirstname() + " " + lAuthor.getLastname();
						} // for(Author lAuthor : AuthorsLink)
						}catch(Exception ex){
							
						}
						
					String language = "";
 				    try{
							Metadata metaBAnother =  book.getMetadata();
							language = metaBAnother.getLanguage().toString();
								
							// Stored language codes "ru" and "en" are turned into Russian language
							// names for display.
							if (language.compareTo("ru") == 0){language = "русcкий";}
							if (language.compareTo("en") == 0){language = "английский";}
							
						}catch(Exception ex){}
 				    
 				    String year = "";
					try{
							Metadata metaBAnother =  book.getMetadata();
							// Takes the first four characters of the date list's text after
							// removing "[".
							year = metaBAnother.getDates().toString().replace("[", "");
							year = year.substring(0, 4);
						}catch(Exception ex){
							year = "";
						}
					
					// for save resource in folder BOOK
					DownloadResource(book,bookPath);
			 	      		 
        			  m.put(ATTRIBUTE_NAME_NAME, book.getTitle());
        			  m.put(ATTRIBUTE_NAME_BOOK, Files[i].getName());
        			  
        			  if (language.length()>0) m.put(ATTRIBUTE_NAME_GENRE, getString(getResources().getIdentifier("language", "string", this.getPackageName())) + " " + language.trim());
    				  if (year.length()>0) {
    					  m.put(ATTRIBUTE_NAME_YEAR, getString(getResources().getIdentifier("year", "string", this.getPackageName())) + " " + year.trim());
    				  }
    				  
    				 try{
    				  // Unlike MyTask, this cover goes into bookPath itself, not the cover folder.
    				  File file = new File(bookPath, Files[i].getName().replace(".epub", ".png"));
		 				  OutputStream os = new FileOutputStream(file);
		 				  Bitmap bm = BitmapFactory.decodeStream(book.getCoverImage().getInputStream());
		 				  bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		 				  os.flush();
		 				  os.close();
		 				  
 				  	  // Added only when the cover was decoded and written; otherwise the catch
 				  	  // skips it.
 				  	  m.put(ATTRIBUTE_NAME_IMAGE, file.getAbsolutePath());
      				 }catch(Exception ex){
      					// book does not contain a picture
      				 }
      				 
        			  data.add(m);
    			} catch (IOException e) {
				}
    		} // if
  	} // for Files
        

    	 
        // массив имен атрибутов, из которых будут читаться данные
        String[] from = { ATTRIBUTE_NAME_NAME, 
        							ATTRIBUTE_NAME_GENRE, 
        							ATTRIBUTE_NAME_YEAR, 
        							ATTRIBUTE_NAME_IMAGE,
        							ATTRIBUTE_NAME_BOOK
        							};
        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to = { R.id.tvTextName, 
        							R.id.tvTextSubject, 
        							R.id.tvTextYear, 
        							R.id.ivImg, 
        							R.id.tvNameBook
        							};

	    // создаем адаптер
	    SimpleAdapter sAdapter = new SimpleAdapter(this, data, R.layout.item_day, from, to);
	    
	    lvSimple = (ListView) findViewById(R.id.lvSimple);
	    // определяем список и присваиваем ему адаптер
	    lvSimple.setAdapter(sAdapter);
	        
	        //Обработчик нажатия на ListItem
	    lvSimple.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					
					// Получаем адаптер ListView
					SimpleAdapter adapter = (SimpleAdapter)lvSimple.getAdapter();
					// Получаем выбранный ListItem
				    Map<String, Object> m = (Map<String, Object>)adapter.getItem(position);
				    
				    // Переход к следующему Activity 
					Intent intent=new Intent();
					intent.setClass(PhoneMain.this, Cuprins.class);
					intent.putExtra(Cuprins.NAME_BOOK, m.get(ATTRIBUTE_NAME_BOOK).toString());
					startActivity(intent);
				}catch(Exception ex){}
			}
		});
	 }
	  
	  
	 /**********************************************************************************************/
	 /** DownloadResource ******************************************************************************/
	 /**********************************************************************************************/
	 private void DownloadResource(Book book, String directory) {
		 
		 try {
			 // Walks every resource in the book; only JPG, PNG, GIF and CSS are saved.
			 nl.siegmann.epublib.domain.Resources rst = book.getResources();
		  	 Collection<Resource> clrst = rst.getAll();
		  	 Iterator<Resource> itr = clrst.iterator();
		     while(itr.hasNext()){
		     		Resource rs = itr.next();
		     		// Media types are compared by reference to the MediatypeService constants.
		     		if (rs.getMediaType() == MediatypeService.JPG || 
		     			rs.getMediaType() == MediatypeService.PNG || 
		     			rs.getMediaType() == MediatypeService.GIF ||
		     			rs.getMediaType() == MediatypeService.CSS){
		     			// сохраняем их во внешней памяти
		     	     		 File oppath1 = new File(directory + File.separator + rs.getHref());
		     		         // The href may contain subfolders, so they are created first.
		     		         oppath1.getParentFile().mkdirs();
		     		         oppath1.createNewFile();
		     		         FileOutputStream fos1 = new FileOutputStream(oppath1);
		     		         // An IOException stops the loop, leaving the remaining resources
		     		         // unsaved.
		     		         fos1.write(rs.getData());
		     		         fos1.close();
		     		}
		     }
	 	} catch(IOException ex) {
	 	}
	 }
	
	
	/**********************************************************************************************/
	/** OnClick - реакция на нажатие на элементы View *************************************************/
	/**********************************************************************************************/
	@Override
	public void onClick(View v) {
		
		switch (v.getId()){
			// нажали на кнопку конфигурирования	
			case R.id.iibConfigMain:
				// Opens the Config screen with the same slide animation used for books.
				Intent intent=new Intent();
				intent.setClass(this, Config.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			break;
		};
	}//onClick(View v)
	
	
	/**********************************************************************************************/
	/** onResume - Дейстия, выполняемые при переходе из второго Activity ******************************/
	/**********************************************************************************************/
	@Override
	protected void onResume() {
		try {
			// Without a pending refresh, only the bookmark icon moves to the currently stored
			// book.
			if (PhoneMain.REFRESH != 1){
		    	SharedPreferences myPrefs = this.getSharedPreferences(this.getPackageName() + "_preferences",	MODE_PRIVATE);
				PhoneMain.sSignetBook = myPrefs.getString("sSignetBook", "");
				
				// If the list has not been loaded yet, this is null and the catch skips the
				// update.
				SimpleAdapter adapter = (SimpleAdapter)lvSimple.getAdapter();
				for (int i=0; i<adapter.getCount(); i++){
					Map<String, Object> msb = (Map<String, Object>)adapter.getItem(i);
					// Recovers the drawable name from the stored id to learn whether this row
					// holds the bookmark.
					String NameState = getResources().getResourceEntryName(Integer.valueOf(msb.get(ATTRIBUTE_NAME_IMAGE_SIGNET).toString()));
					String NameBook = msb.get(ATTRIBUTE_NAME_BOOK).toString();
					
					// Clearing the old mark before setting the new one keeps exactly one marked
					// row when the bookmark changes.
					if (NameState.compareTo("signet_add")==0){
						msb.put(ATTRIBUTE_NAME_IMAGE_SIGNET, R.drawable.black);
					}

					if (PhoneMain.sSignetBook.compareTo(NameBook)==0){
						int resID = getResources().getIdentifier("signet_add" , "drawable", getPackageName());
						msb.put(ATTRIBUTE_NAME_IMAGE_SIGNET, resID);
					}
					
				}
				// обновляем ListView
				adapter.notifyDataSetChanged();
			}else{
				PhoneMain.REFRESH = 0;
				// A full reload picks up changed language, day/night mode and catalogue data.
				LoadDateListView();
			}
		}
		catch (Exception ef) {}
	    // Called after the try block, so it runs even when the update fails.
	    super.onResume();
	}// END - onResume
	
	/**********************************************************************************************/
	/** onBackPressed *********************************************************************************/
	/**********************************************************************************************/
	@Override
	public void onBackPressed() {
		try {
			if(mytask != null) {
				// cancel(false) does not interrupt the work. Because doInBackground never checks
				// isCancelled, it runs to the end, and onCancelled runs instead of onPostExecute.
				mytask.cancel(false);
			}
		}
		catch (Exception ef) {}
		super.onBackPressed();
	}
	
}
