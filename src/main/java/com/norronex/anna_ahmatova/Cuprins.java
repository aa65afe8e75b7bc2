/*
 * Shows the table of contents of an EPUB book read from the app's assets, opening the asset named
 * by the NAME_BOOK intent extra. LoadDateListView parses the book and flattens its contents tree
 * through loadTableOfContents into two parallel stores: mCuprins holds the indented titles and
 * contentDetails holds the chapter resources. A ListView shows those titles, and tapping a row
 * starts Description with that chapter's markup. The static fields POSITION_LIST, NextPrevious and
 * REFRESH carry state between screens, so onResume can open the neighbouring chapter or redraw the
 * bookmark marker. A banner ad is shown until it is closed once, after which a stored preference
 * turns it off.
 */
package com.norronex.anna_ahmatova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class Cuprins extends Activity implements OnClickListener {
	
	/**
	 * Pairs one indented contents title with the EPUB resource that holds that chapter;
	 * contentDetails keeps one per flattened entry, in the same order as mCuprins and the list
	 * rows.
	 */
	private class RowData {
		public RowData() {
			
		}		
		private Resource resource;
		private String title;
		public String getTitle() {
			return title;
		}
		public Resource getResource() {
			return resource;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setResource(Resource resource) {
			this.resource = resource;
		}		
	}
	
	
	/**
	 * Index of the chapter opened last. onResume steps from it when NextPrevious asks for the next
	 * or previous chapter; -1 means none has been opened yet.
	 */
	public static int POSITION_LIST = -1;
	/**
	 * Read by onResume: "previous" or "next" opens the neighbouring chapter, while any other
	 * non-empty value opens nothing; it is reset to empty after every such check.
	 */
	public static String NextPrevious = "";
	DBHelper dbHelper;
	public static final String NAME_BOOK = "name_book";
	Resources localResources;
	private String[] mCuprins;
	private String[][] mNote;
	ImageView ibInfoCupr, ibBackCuprins;
	/**
	 * When it is 1 and no chapter step is pending, onResume sets it back to 0 and redraws the
	 * bookmark marker through ChangeSignet.
	 */
	public static int REFRESH = 0;
	/**
	 * Mirrors the "bViewPub" preference, which becomes false once the banner ad has been closed.
	 */
	public static boolean bViewPub = true;
	/**
	 * Static and recreated in onCreate, so a new instance of this screen replaces the rows of the
	 * previous one.
	 */
	public static List<RowData> contentDetails;
	LinearLayout llPubCuprins;
	final String ATTRIBUTE_NAME_TEXT1 = "text1";
	final String ATTRIBUTE_NAME_TEXT2 = "text2";
	final String ATTRIBUTE_NAME_IMAGE_SIGNET = "image_signet";
	/**
	 * Number of flattened contents entries; loadTableOfContents increments it, and it bounds the
	 * loop that builds list rows.
	 */
	private int idCount = 0;
	public static String sLanguage = "";
	public static int iDayNight = 0;
	/**
	 * Bookmark state: the asset name of the bookmarked book and the row index of the bookmarked
	 * chapter, with -1 meaning no bookmark.
	 */
	public static String sSignetBook = "";
	public static int iSignetCaption = -1;
	/**
	 * Book description with list brackets stripped; shown in the info dialog.
	 */
	private String DescriptionBook = "";
	LinearLayout llCaptionMainLoyout;
	TextView tvCaption, TViewText1;
	ListView lvSimple;
	String nBOOK = "";
	/******************GOOGLE PUB******************/
	AdView AdViewCuprins;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the window feature cannot be requested once
		// content is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.cuprins);
		/******************Data Base******************/
		try {
			dbHelper = new DBHelper(this);
		} catch (Exception e) {
		}
		
		contentDetails = new ArrayList<RowData>();
		llCaptionMainLoyout = (LinearLayout) findViewById(R.id.illCaptionMainLoyout);		
		tvCaption = (TextView)findViewById(R.id.itvCaptionCupr);		
		TViewText1 = (TextView)findViewById(R.id.tvText1);		
		ibInfoCupr = (ImageView) findViewById(R.id.iibInfoCupr);
		ibBackCuprins = (ImageView) findViewById(R.id.iibBackCuprins);
		llPubCuprins = (LinearLayout) findViewById(R.id.illPubCuprins);		
		ibInfoCupr.setOnClickListener(this);
		ibInfoCupr.setVisibility(View.INVISIBLE);
		ibBackCuprins.setOnClickListener(this);	
		// The extras must carry NAME_BOOK, since its value is the asset file name that
		// LoadDateListView opens.
		nBOOK=getIntent().getExtras().getString(NAME_BOOK);
		
		VisibleOrGonePub();
		LoadDateListView(nBOOK);
    }
	
	/**
	 * The banner container stays hidden until an ad has actually loaded; all exceptions here are
	 * swallowed, so an ad failure leaves the rest of the screen working.
	 */
	public void VisibleOrGonePub(){		
		try{
			bViewPub = getSharedPreferences(this.getPackageName()+"_preferences", MODE_PRIVATE).getBoolean("bViewPub", true);
    		if(bViewPub){    			
    			llPubCuprins.setVisibility(View.GONE);	
    			AdViewCuprins = (AdView) this.findViewById(R.id.adViewC);
    		    AdRequest adRequest = new AdRequest.Builder().build();
        		AdViewCuprins.loadAd(adRequest);
        		AdViewCuprins.setAdListener(new AdListener() {
        		    @Override
        		    public void onAdLoaded() {
        		    	// Reveals the container only after an ad is available, so no empty strip
        		    	// is shown.
        		    	llPubCuprins.setVisibility(View.VISIBLE);
        		    }
        		    
        		    @Override
                    public void onAdClosed() {
        		    	llPubCuprins.setVisibility(View.GONE);	
        		    	if(AdViewCuprins != null) AdViewCuprins.destroy();
        		    	
        		    	// Persisting false makes every later call take the else branch, so the ad
        		    	// never returns after being closed once.
        		    	bViewPub = false;
        		    	SharedPreferences myPrefs = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
        				SharedPreferences.Editor eddPub = myPrefs.edit();
        				eddPub.putBoolean("bViewPub", bViewPub);
        				// commit writes synchronously, so the preference is stored before any
        				// other screen reads it.
        				eddPub.commit();
                    }
                    
                    @Override
                    public void onAdLeftApplication() {
                    }
        		});
    		}else{
    			llPubCuprins.setVisibility(View.GONE);
    		}	
    	}catch(NullPointerException e){}
	    catch(Exception e){}	    
	}
	
	/**
	 * Loads the preferences, builds localized resources, parses the EPUB, fills the list and wires
	 * row taps; any failure after the asset is opened leaves the list empty.
	 */
	private void LoadDateListView(String ebook) {

		SharedPreferences myPrefs = getSharedPreferences(this.getPackageName()+"_preferences", MODE_PRIVATE);		
		sLanguage = myPrefs.getString("sLanguage", "en");
		iDayNight = myPrefs.getInt("iDayNight", 0);
		sSignetBook = myPrefs.getString("sSignetBook", "");
		iSignetCaption = myPrefs.getInt("iSignetCaption", -1);
		
		Resources baseResources=getResources();
		Locale locale;	
		// The chosen language only affects localResources, which supplies the dialog strings in
		// onClick; getResources() keeps the default configuration.
		locale = new Locale(sLanguage); 
		Locale.setDefault(locale); 
		Configuration config = new Configuration(); 
		config.locale = locale; 
		
		localResources = new Resources( baseResources.getAssets(), 
		baseResources.getDisplayMetrics(), config );
		
		AssetManager myAssetManager = getApplicationContext().getAssets();		
		// try-with-resources closes the asset stream even when parsing throws.
		try (InputStream epubInputStream = myAssetManager.open(ebook)) {
			
			Book book = (new EpubReader()).readEpub(epubInputStream);
			
			try{
				// Only column 1 of each row is filled, holding the text of the matching element of
				// the notes page; a book without that page leaves every entry null.
				mNote = new String[1000][10];
				HtmlCleaner cl = new HtmlCleaner();
			    TagNode tn = cl.clean(new String(book.getResources().getByHref("Text/notes.xhtml").getData()));		    
				TagNode[] tagNode = tn.getAllElements(true);
				
				if(tagNode != null)
					for (int i = 0; i < tagNode.length; i++) 						
						mNote[i][1] = tagNode[i].getText().toString();

			}catch(Exception e){}
			tvCaption.setText(book.getTitle());
			
			try{
				// The descriptions list prints as, for example, "[Poems of 1912]"; removing the
				// brackets gives "Poems of 1912". The info button appears only when the trimmed
				// text is longer than 3 characters.
				DescriptionBook = book.getMetadata().getDescriptions().toString();
				DescriptionBook = DescriptionBook.replace("[", "");
				DescriptionBook = DescriptionBook.replace("]", "");
				if(DescriptionBook.trim().length() > 3) ibInfoCupr.setVisibility(View.VISIBLE); else ibInfoCupr.setVisibility(View.INVISIBLE);
			}catch(Exception e){}
					
			// Reset before the recursive walk, because loadTableOfContents uses it as the next
			// free index.
			idCount = 0;
			// Holds at most 500 entries; see loadTableOfContents for what happens beyond that.
			mCuprins = new String[500];
			loadTableOfContents(book.getTableOfContents().getTocReferences(), 0);
			
			ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < idCount; i++) {
				try{
					Map<String, Object> m = new HashMap<String, Object>();
					m.put(ATTRIBUTE_NAME_TEXT1, mCuprins[i]);	
					try{
						// The bookmark image goes only on the stored row index, and only when the
						// bookmark belongs to this same book; every other row gets the "black"
						// drawable.
						if(i==iSignetCaption && (sSignetBook.compareTo(ebook) == 0)){
							m.put(ATTRIBUTE_NAME_IMAGE_SIGNET, getResources().getIdentifier("signet_add", "drawable", getPackageName()));
						}else{		
							m.put(ATTRIBUTE_NAME_IMAGE_SIGNET, getResources().getIdentifier("black", "drawable", getPackageName()));					
						}
					}catch(Exception e){}
					data.add(m);
				}catch(Exception e){}
			}			
			
			String[] from = { ATTRIBUTE_NAME_TEXT1, ATTRIBUTE_NAME_IMAGE_SIGNET };
			int[] to = { R.id.tvText1, R.id.ivImgSignetCuprins};
			SimpleAdapter  sAdapter;
			
			// The day or night row layout is chosen from iDayNight, where 0 means day.
			if(iDayNight ==0) sAdapter = new SimpleAdapter(this, data, R.layout.item_cuprins_day, from, to);
				else sAdapter = new SimpleAdapter(this, data, R.layout.item_cuprins_night, from, to);
					
			lvSimple = (ListView) findViewById(R.id.lvSimpleTeste);
	        lvSimple.setAdapter(sAdapter);
	        
	        lvSimple.setOnItemClickListener(new AdapterView.OnItemClickListener() {  	  
					@Override
					public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
						try{
							SimpleAdapter simpleAdapter = (SimpleAdapter) lvSimple.getAdapter(); 
							@SuppressWarnings("unchecked")
							Map<String,String> MapItem = (Map<String, String>)simpleAdapter.getItem(position);							
							// Remembered so onResume can step to the previous or next chapter when
							// Description returns.
							POSITION_LIST = position;
							// Relies on list position matching contentDetails order, as built by
							// loadTableOfContents.
							RowData mRowData = contentDetails.get(position);							
							Intent intent = new Intent();								
							intent.setClass(Cuprins.this, Description.class);
							intent.putExtra(Description.EXT_CAPTION, MapItem.get(ATTRIBUTE_NAME_TEXT1).toString());							
							intent.putExtra(Description.EXT_NAME_BOOK, nBOOK);
							intent.putExtra(Description.EXT_ID_CAPTION, position);
							// The chapter bytes are decoded with the platform default charset and
							// passed as the "display" extra.
							intent.putExtra("display", new String(mRowData.getResource().getData()));
							startActivity(intent);
							overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);							
						}catch(Exception e){}
					}
	        });
	        
	        if(iDayNight == 0) llCaptionMainLoyout.setBackgroundColor(Color.parseColor("#eeeeee"));
	        else llCaptionMainLoyout.setBackgroundColor(Color.parseColor("#2c2c2c"));
			
		} catch (Exception e) {
			
			
		}
	}

	/**
	 * Walks the contents tree depth-first, adding each entry before its children and prefixing one
	 * tab per nesting level. For example, "Part I" at depth 0 is stored as is, and its child
	 * "Song" at depth 1 becomes "\tSong".
	 */
	private void loadTableOfContents(List<TOCReference> tocReferences, int depth) {
		if (tocReferences == null) {
			return;
		}
		for (TOCReference tocReference : tocReferences) {
			try{
				StringBuilder tocString = new StringBuilder();
				for (int i = 0; i < depth; i++) {
					tocString.append("\t");
				}
				tocString.append(tocReference.getTitle());				
				// When idCount reaches 500 this store throws, and the catch below skips that entry
				// and its children, so mCuprins, contentDetails and idCount stay aligned.
				mCuprins[idCount] = tocString.toString();
				RowData mRowData = new RowData();
				mRowData.setTitle(tocString.toString());
				mRowData.setResource(tocReference.getResource()); 
				contentDetails.add(mRowData);				
				idCount++;
				// Recursing right after adding the parent keeps the flattened order matching the
				// tree's reading order.
				loadTableOfContents(tocReference.getChildren(), depth + 1);
			}catch(Exception e){
				
			}			
		}
	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iibBackCuprins:
				finish();	
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
			case R.id.iibInfoCupr:
				try{
					// The dialog is built on each tap, using the day or night layout, and its text
					// and close button are added in code.
					final Dialog dialog = new Dialog(this);        
					if(iDayNight ==0 )dialog.setContentView(R.layout.dialog_day);
					else dialog.setContentView(R.layout.dialog_night);
					dialog.setTitle(localResources.getString(R.string.description));
					final LinearLayout llDescription = (LinearLayout) dialog.findViewById(R.id.illDescription);
					final LinearLayout llClose = (LinearLayout) dialog.findViewById(R.id.illClose);
					final TextView tDescription = new TextView(this);
					tDescription.setTextSize(16);
					if(iDayNight == 0) tDescription.setTextColor(Color.parseColor("#000000"));
					else tDescription.setTextColor(Color.parseColor("#ffffff"));
					tDescription.setGravity(Gravity.FILL_HORIZONTAL);
					tDescription.setPadding(10, 10, 10, 10);
					tDescription.setText(DescriptionBook);        
					tDescription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));	
					llDescription.addView(tDescription);	
					final Button bOk = new Button(this);
					// Uses localResources so the label follows the language stored in preferences.
					bOk.setText(localResources.getString(R.string.close));
					bOk.setGravity(Gravity.CENTER);
					if(iDayNight == 0){
						bOk.setBackgroundColor(Color.parseColor("#eeeeee"));
						bOk.setTextColor(Color.parseColor("#000000"));
					}else{
						bOk.setBackgroundColor(Color.parseColor("#2c2c2c"));
						bOk.setTextColor(Color.parseColor("#ffffff"));
					}
					bOk.setPadding(10, 10, 10, 10);
					bOk.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));		

					bOk.setOnClickListener(new OnClickListener() {
						   public void onClick(View v) {
							   dialog.dismiss();    
						   }
					});            
					llClose.addView(bOk);        
					dialog.show();
				}catch(Exception e){}
							
			break;
		}
	}
	

	@Override
	public void onBackPressed() {
		try {
			// finish and the slide transition run first, and any exception from them is ignored
			// before the default back handling.
			finish();	
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		} catch (Exception e) {
		}		
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		try {
			// A non-empty NextPrevious together with a chapter opened earlier means the
			// neighbouring chapter should open automatically on return.
			if(POSITION_LIST >= 0 && NextPrevious.trim().length()>0){
				// Steps back only when a chapter before the current one exists; for example,
				// position 3 becomes 2, while position 0 opens nothing.
				if(NextPrevious.compareTo("previous") == 0 && POSITION_LIST > 0){
					POSITION_LIST--;
					RowData mRowData = contentDetails.get(POSITION_LIST);							
					Intent intent = new Intent();								
					intent.setClass(Cuprins.this, Description.class);
					intent.putExtra(Description.EXT_CAPTION, mCuprins[POSITION_LIST].toString());							
					intent.putExtra(Description.EXT_NAME_BOOK, nBOOK);
					intent.putExtra(Description.EXT_ID_CAPTION, POSITION_LIST);
					intent.putExtra("display", new String(mRowData.getResource().getData()));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
				// Steps forward only when the current row is not the last; with 10 rows, position
				// 8 becomes 9, while position 9 opens nothing.
				if(NextPrevious.compareTo("next") == 0 && POSITION_LIST < lvSimple.getCount() - 1){
					POSITION_LIST++;
					RowData mRowData = contentDetails.get(POSITION_LIST);							
					Intent intent = new Intent();								
					intent.setClass(Cuprins.this, Description.class);
					intent.putExtra(Description.EXT_CAPTION, mCuprins[POSITION_LIST].toString());							
					intent.putExtra(Description.EXT_NAME_BOOK, nBOOK);
					intent.putExtra(Description.EXT_ID_CAPTION, POSITION_LIST);
					intent.putExtra("display", new String(mRowData.getResource().getData()));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
						
				// Cleared whether or not a chapter was opened, so returning again does not repeat
				// the step.
				NextPrevious = "";
			}else if(REFRESH == 1){
				REFRESH = 0;				
				ChangeSignet();				
			}
			
		} catch (Exception e) {}	
				
		super.onResume();
	}
	
	@SuppressWarnings("deprecation")
	protected void ChangeSignet(){
		try{
			SharedPreferences myPrefs = getSharedPreferences(this.getPackageName()+"_preferences", MODE_PRIVATE);		
			sSignetBook = myPrefs.getString("sSignetBook", "");
			iSignetCaption =myPrefs.getInt("iSignetCaption", -1);
			
			SimpleAdapter simpleAdapter = (SimpleAdapter) lvSimple.getAdapter();
			
			for(int i=0; i<simpleAdapter.getCount(); i++){
				 
					@SuppressWarnings("unchecked")
					Map<String,Object> MapItem = (Map<String, Object>)simpleAdapter.getItem(i);			
					// The stored value is a drawable id; getResourceEntryName turns it back into
					// its name so the bookmark image can be recognised.
					if(getResources().getResourceEntryName(Integer.valueOf((MapItem.get(ATTRIBUTE_NAME_IMAGE_SIGNET)).toString())).compareTo("signet_add")==0){
						MapItem.put(ATTRIBUTE_NAME_IMAGE_SIGNET, R.drawable.black); 
					}
							
					if(iSignetCaption == i && sSignetBook.compareTo(nBOOK) == 0){
						MapItem.put(ATTRIBUTE_NAME_IMAGE_SIGNET, getResources().getIdentifier("signet_add", "drawable", getPackageName()));
					}							
			}
			
			simpleAdapter.notifyDataSetChanged();	
	
		} catch (Exception e) {}	
	}
}
