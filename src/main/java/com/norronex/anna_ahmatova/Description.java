/*
 * Shows one chapter of a book, whose HTML arrives ready-made in the intent extra "display", in a
 * WebView styled from shared preferences: language, day/night colours and text size. The page ends
 * with previous/next arrows. Static fields hold the current book asset name, caption and caption
 * id, which the bookmark button, the back-button prompt and the note lookup all read. Link taps
 * are intercepted: the two arrow URLs set Cuprins.NextPrevious and close the screen, while any
 * other URL starts MyTask, which opens the book from assets, finds the note text by id and shows
 * it in a dialog. onResume re-applies preferences, so changes made in Config appear on return.
 */
package com.norronex.anna_ahmatova;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class Description extends Activity implements View.OnClickListener, View.OnTouchListener, Handler.Callback {

	/**
	 * Intent extra keys for the book asset name, the chapter caption and its numeric id; onCreate
	 * reads all three.
	 */
	public static final String EXT_NAME_BOOK = "ext_name_book";
	public static final String EXT_CAPTION = "ext_caption";
	public static final String EXT_ID_CAPTION = "ext_id_caption";

	/**
	 * Current chapter state, overwritten from the intent in onCreate; being static, it is shared
	 * with MyTask, which opens the asset named by NAME_BOOK.
	 */
	public static String CAPTION = "caption";
	public static int ID_CAPTION = 0;
	public static String NAME_BOOK = "name_book";
	
	/**
	 * Copies of stored preferences, refreshed by VisibleOrGonePub and LoadDateToDescription;
	 * iDayNight 0 selects the light palette and any other value the dark one, and iTextsize
	 * becomes the WebView default font size.
	 */
	public static boolean bViewPub = true;
	public static String sLanguage= "";	
	public static int iDayNight = 0;	
	public static int iTextsize = 12;	
	/**
	 * The bookmark is the pair of book asset name and caption id; the empty string and -1 are the
	 * defaults when none is stored.
	 */
	public static String  sSignetBook = "";
	public static int iSignetCaption = -1;
	

	
	public static List<RowData>	contentDetails;
	
    MyTask mt;
    public String TextNote ;
    Resources localResources;
	
	DBHelper dbHelper;
	
	ProgressBar pbLoadUrl;	
	WebView webView;

    LinearLayout LMainDescr;
	ImageButton ibBackDesc;
	ImageButton ibSignetDesc;
	ImageButton ibConfigDesc;
	TextView tvCaptionDesc;

	LinearLayout llLinesImage;
	ImageView ivLinesImage;	
	
	LinearLayout llTabButton, llTabButtonD;
	LinearLayout llPubDescription;
	
	Bitmap bitmap;
	
	AdView AdViewDescription;
	
	private static final int CLICK_ON_WEBVIEW = 1;
	private static final int CLICK_ON_URL = 2;
	private final Handler handler = new Handler(this);
	String LocalLang;

	
	int fillParent = LinearLayout.LayoutParams.FILL_PARENT;
	int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	
    @Override
    public void onCreate(Bundle icicle) {
		
        super.onCreate(icicle);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.description);

		try {
			dbHelper = new DBHelper(this);
		} catch (Exception e) {
		}

		// admob------------------------------------------------------
		AdView adView = (AdView)this.findViewById(R.id.adViewD);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);

	    
	    // findViewById----------------------------------------------------------
	    tvCaptionDesc = (TextView)findViewById(R.id.itvCaptionDesc);
        ibBackDesc = (ImageButton) findViewById(R.id.iibBackDesc);	
        ibSignetDesc = (ImageButton) findViewById(R.id.iibSignetDesc);	
        ibConfigDesc = (ImageButton) findViewById(R.id.iibConfigDesc);		
	    LMainDescr = (LinearLayout)findViewById(R.id.layout_descr);	
	    
	    llTabButton = (LinearLayout)findViewById(R.id.illTabButton); 	    
	    llTabButtonD = (LinearLayout)findViewById(R.id.illTabButtonD);
	  	llLinesImage = (LinearLayout)findViewById(R.id.illLinesImage);
	    ivLinesImage = (ImageView) findViewById(R.id.iivLinesImage);
		pbLoadUrl = (ProgressBar) findViewById(R.id.ipbLoadUrl);
		webView = (WebView) findViewById(R.id.iwvHTML);
		
		llPubDescription = (LinearLayout)findViewById(R.id.illPubDescription);		
		
        // setOnClickListener----------------------------------------------------
        ibBackDesc.setOnClickListener(this);
        ibSignetDesc.setOnClickListener(this);
        ibConfigDesc.setOnClickListener(this);
        llLinesImage.setOnClickListener(this);
        ivLinesImage.setOnClickListener(this);
        
        // Load Extens----------------------------------
		Bundle localBundle = getIntent().getExtras();
		// A null caption is handled only because the loop below swallows the exception.
		CAPTION = localBundle.getString(EXT_CAPTION);
		// getInt gives 0 when the extra is absent.
		ID_CAPTION = localBundle.getInt(EXT_ID_CAPTION);
		NAME_BOOK = localBundle.getString(EXT_NAME_BOOK);
		
		// cut the caption before its second space ----------------------------------
		
		int space = 0;
		// Keeps the caption up to its second space: for "Part One Chapter" the second space is at
		// index 8, so CAPTION becomes "Part One"; a caption with fewer than two spaces stays
		// whole.
		try {				
			for(int i=0;i<CAPTION.length();i++) {
				if (CAPTION.substring(i, i+1).compareTo(" ") == 0) {
					space++;							
				}
				if (space >=2) {
					CAPTION = CAPTION.substring(0,i).trim();
					break;
				}
			}				
		} catch (Exception e) {
		} 

		// Decides whether the ad panel may show, then renders the chapter; onResume calls
		// LoadDateToDescription again, so the content is built twice on first start.
		VisibleOrGonePub();
		// LoadDateToDescription -------------------
	    LoadDateToDescription(CAPTION);        
    }
     
    // ------------------------ VisibleOrGonePub -------------------------------
    public void VisibleOrGonePub() {
    	 try{


 			SharedPreferences getPrefs = getSharedPreferences(getPackageName()+"_preferences",
 		            Activity.MODE_PRIVATE);
            // Defaults to true, so ads show unless an earlier onAdClosed stored false; Index
            // writes true again each time it starts, so the false value lasts only until then.
            bViewPub = getPrefs.getBoolean("bViewPub", true);             
     	    
     	                                            
             
            if (bViewPub) {
		          
            	// The panel stays hidden until onAdLoaded reports an ad, so a failed request
            	// leaves no empty space.
            	llPubDescription.setVisibility(View.GONE);
		
				AdViewDescription = (AdView)this.findViewById(R.id.adViewD);
			    AdRequest adRequest = new AdRequest.Builder().build();
			    AdViewDescription.loadAd(adRequest);
			    AdViewDescription.setAdListener(new AdListener() {
		
			    public void onAdLoaded(){
			    	llPubDescription.setVisibility(View.VISIBLE);	
			    }			       
			    // Closing the ad hides and destroys it and persists bViewPub as false, so chapters
			    // opened later read false here and keep the panel hidden.
			    public void onAdClosed(){
			    	llPubDescription.setVisibility(View.GONE);
			    	if (AdViewDescription != null) {
			    		AdViewDescription.destroy();
			    	}
			    	bViewPub = false;		
			    	// ------------------------------------
					SharedPreferences myPrefs = getSharedPreferences(getPackageName() + "_preferences",
					        MODE_PRIVATE);

					SharedPreferences.Editor edd = myPrefs.edit();		    		    		 	

					edd.putBoolean("bViewPub", bViewPub);
					
					
					// commit writes synchronously, so the next VisibleOrGonePub call reads the new
					// value.
					edd.commit();    		    	
			    	// ------------------------------------
			    	
			    }
			    public void onAdLeftApplication(){

			    }
			    });
            
            } else {
            	llPubDescription.setVisibility(View.GONE);	            	
            }
    	 } catch (NullPointerException ne) {
    	 } catch (Exception e) {
    	 }
    }
    
    
    
    // ------------------------ LoadDateToDescription -------------------------------
    public void LoadDateToDescription(String caption) {
	    
	    // load pref. date caption --------------------------------
		SharedPreferences getPrefs = getSharedPreferences(getPackageName()+"_preferences",
	            Activity.MODE_PRIVATE);     
        // Reads every display preference afresh on each call, because Config may have changed them
        // while this screen was paused.
        sLanguage = getPrefs.getString("sLanguage", "en");  
        iDayNight = getPrefs.getInt("iDayNight", 0);  
        iTextsize = getPrefs.getInt("iTextsize", 12);
        
        sSignetBook  = getPrefs.getString("sSignetBook", "");
        iSignetCaption  = getPrefs.getInt("iSignetCaption", -1);  

       
        Resources r = getResources();                    
		// Builds a Resources object bound to the chosen language so dialogs and toasts use that
		// language's strings; Locale.setDefault also changes the process-wide default locale.
		Locale locale2 = new Locale(sLanguage);
		Locale.setDefault(locale2);
	    Configuration config2 = new Configuration();
	    config2.locale = locale2;
	    localResources = new Resources(r.getAssets(), r.getDisplayMetrics(), config2);
	
	    // set Caption 
	    tvCaptionDesc.setText(CAPTION);	 
	    // set llTabButton
	    llTabButton.setVisibility(View.GONE); 
	    
	    // set color background
	    if (iDayNight == 0) {	    
	    	llTabButtonD.setBackgroundColor(Color.parseColor("#eeeeee"));
        	llLinesImage.setBackgroundColor(Color.parseColor("#eeeeee"));
            pbLoadUrl.setBackgroundColor(Color.parseColor("#eeeeee"));
	    } else {	    	   
	    	llTabButtonD.setBackgroundColor(Color.parseColor("#2c2c2c"));
        	llLinesImage.setBackgroundColor(Color.parseColor("#2c2c2c"));
            pbLoadUrl.setBackgroundColor(Color.parseColor("#2c2c2c"));	    	
	    }
	    // set Image for  ibSignetDesc
	    try {   	    	
	    	Bitmap bitmap;
	    	// The filled icon shows only when both this book and this caption id equal the stored
	    	// bookmark; matching just one of the two shows the plain icon.
	    	if (iSignetCaption == ID_CAPTION && sSignetBook.compareTo(NAME_BOOK) == 0) {
	    		bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.signet_add);
	    	} else {
	    		bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.signet);  
	    	}
	    	ibSignetDesc.setImageBitmap(bitmap);
	    } catch (Exception e) { 	
	    }
	    
	    // set Image for  ivLinesImage
	    try {
	    	Bitmap bitmap;
	    	if (iDayNight == 0) {	
	    		bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.lines);  
	    	} else {
	    		bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.lines_b);  	    		
	    	}
	    	ivLinesImage.setImageBitmap(bitmap);
	    } catch (Exception e) { 	
	    }  
	    
	    // setWebViewClient ----------------------------------------- 
	    try { 
	    	  webView.setWebViewClient(new WebViewClient() {
	    	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	        	try {
	    	        		// click on file:///android_res/drawable/previous
	    	        		// click on file:///android_res/drawable/next  	        		
	    	        		if (url.trim().compareTo("file:///android_res/drawable/previous") == 0 || url.trim().compareTo("file:///android_res/drawable/next") == 0) {
	    	        			if (url.trim().compareTo("file:///android_res/drawable/previous") == 0) {	    	        				
		    	        			// The direction is left in the static Cuprins.NextPrevious and
		    	        			// this screen closes.
		    	        			Cuprins.NextPrevious = "previous";
		    	        			finish();
	    	        			}
	    	        			if (url.trim().compareTo("file:///android_res/drawable/next") == 0) {	  
	    	        				Cuprins.NextPrevious = "next";								
		    	        			finish();
	    	        			}    	        			
	    	                } else {
	    	                	// Any other link is treated as a note reference; a new MyTask is
	    	                	// built per tap because an AsyncTask instance can execute only
	    	                	// once.
	    	                	mt = new MyTask(Description.this);
	    			            mt.execute(url);
	    	                }
	    	        	} catch(Exception e){}	    			              
	                    // Returning true stops the WebView from navigating itself, so the chapter
	                    // stays loaded whatever link was tapped.
	                    return true;
	    	        }

	    	    });	    	      	
	    } catch (Exception e) { }	    
	    
	    // -------------loadDataWithBaseURL------------------------------- 
	    try {
	    	// Next-Back--------------------------------
		    WebSettings settings = webView.getSettings();
		    // Applied before loading so the page renders at the stored size.
		    settings.setDefaultFontSize(iTextsize); 
	    	Bundle bundle = getIntent().getExtras();
		    String data = bundle.getString("display"); 	    
		    // Without the display extra nothing is loaded and the WebView stays empty, though the
		    // link handler above is still installed.
		    if (data != null) {
		    	// set color background
			    if (iDayNight == 0) {		    		
			    	webView.setBackgroundColor(Color.parseColor("#eeeeee"));
			    } else {	    	
			    	webView.setBackgroundColor(Color.parseColor("#2c2c2c"));
			    }		    	    		   
		    	
		    	// -----------------------------------------
		    	// setWebChromeClient------------------------------------- 
			    webView.setWebChromeClient(new WebChromeClient() {
		
		        public void onProgressChanged(WebView webView, int progress) {        
		            pbLoadUrl.setProgress(progress);   // Update the progress bar 
		            // At 100 percent the bar is removed from the layout; any lower value shows it
		            // again.
		            if (progress == 100) {
		            	pbLoadUrl.setVisibility(View.GONE);	               
		            } else { 
		            	pbLoadUrl.setVisibility(View.VISIBLE);	                    
		            }
	            }
		    });
		    // -----------------------------------------
			  // file access and JavaScript
			  webView.getSettings().setAllowFileAccess(true);
			  webView.getSettings().setJavaScriptEnabled(true);   
		    	
		    	 
			  
		    // text-align=justify		    
		    data = data.replace("<body", "<body"+" style=\"text-align:justify\"");			  
        	// set color background
		    if (iDayNight == 0) {		    		
		    	// The injected CSS sets text and page colours to match the WebView background set
		    	// above, so the page itself follows day or night mode.
		    	data = data.replace("<head>", "<head>"+"<style type=\"text/css\">body{color: #000000; background-color: #eeeeee;}</style>");
		    } else {	    	
		    	data = data.replace("<head>", "<head>"+"<style type=\"text/css\">body{color: #ffffff; background-color: #2c2c2c;}</style>");
		    }		    
		    // add Next-Back------------------------------		  
			data = data.replace("</body>" ,"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"> <tbody> <tr> <td align=\"left\" width=\"25\"><a href=\"previous\"><img src=\"previous.png\" alt=\"\" width=\"40\"/></a></td> <td align=\"right\" width=\"25\"><a href=\"next\"><img src=\"next.png\" alt=\"\"  width=\"40\"/></a></td>  </tr>  </tbody>" + "   </table> " + "</body>");
			// The base URL lets relative names such as previous.png and the arrow hrefs resolve
			// into the drawable resources.
			webView.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "utf-8", "");
			// ------ 
			
			//  setOnTouchListener hides llTabButton
		    webView.setOnTouchListener(new View.OnTouchListener() {
				   
		         @Override
		         public boolean onTouch(View v, MotionEvent event) {
		        	 // Any touch on the page hides the tab bar; returning false lets the WebView
		        	 // still scroll and follow links.
		        	 llTabButton.setVisibility(View.GONE); 
		             return false;
		         }
		      });
		    
		} 	   	     
	    } catch (Exception e) { }
    }	
    
    // ------------------------ onBackPressed------------------------------- 
    @Override
    public void onBackPressed() {
   	 try {  	
		 
   		// Set before any branch, so it holds whichever path closes the screen.
   		Cuprins.REFRESH = 1;
   		
   		SharedPreferences getPrefs = getSharedPreferences(getPackageName()+"_preferences",
   	            Activity.MODE_PRIVATE);     
       
   		// Rereads the bookmark from preferences so the comparison uses the stored pair.
   		sSignetBook  = getPrefs.getString("sSignetBook", "");
   		iSignetCaption  = getPrefs.getInt("iSignetCaption", -1);  
       //--------------------------------

       	if (ID_CAPTION != iSignetCaption || sSignetBook.compareTo(NAME_BOOK) != 0) {	      		
       		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	        builder.setMessage(localResources.getString(R.string.bookmark_save))
  	               .setPositiveButton(localResources.getString(R.string.yes), new DialogInterface.OnClickListener() {
  	                   public void onClick(DialogInterface dialog, int id) {
  	                   	SaveSignet(); 	 
    	    				finish();		
    	    				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);  	                   	
  	                   }
  	               })
  	    		   	.setNegativeButton(localResources.getString(R.string.no), new DialogInterface.OnClickListener() {
  	    		   		public void onClick(DialogInterface dialog, int id) {
  	    		   			finish();  	    
  	    		   			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);  	    		   				 	    		       
  	    		   		}
  	    		   	}).show();    		
     } else {      	    			
	    finish();		
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);	    		
     }
   	 } catch (Exception e) {}    	   
    } 
    // end onBackPressed -----------------------------------------
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Storing the WebView state in the bundle lets onRestoreInstanceState bring the page back
        // after the activity is recreated.
        super.onSaveInstanceState(outState);

        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        webView.restoreState(savedInstanceState);
    }
    
    // ------------------------ SaveSignet -------------------------------  
    protected void SaveSignet() {
			// SAVE PREFERENCE--------------------------------

			SharedPreferences myPrefs = getSharedPreferences(getPackageName() + "_preferences",
			        MODE_PRIVATE);

			// Book and caption are written in one edit and commit, so they are stored together;
			// only iSignetCaption is mirrored into its static field.
			SharedPreferences.Editor edd = myPrefs.edit();		    		    		 	

			edd.putString("sSignetBook", NAME_BOOK);			
			edd.putInt("iSignetCaption", ID_CAPTION);
			edd.commit();

			iSignetCaption = ID_CAPTION;
    }	
	 // ------------------------ onClick -------------------------------
    public void onClick(View v) {
    	switch (v.getId()) {
		// ibBackDesc----------------------------------------------------------------------
    	case R.id.iibBackDesc:
    		// ---------------------
    		onBackPressed();
    		break;
    	// ibSignetDesc----------------------------------------------------------------------
    	case R.id.iibSignetDesc:
    		// ---------------------
    		SaveSignet(); 
    		try {    	    	
    	    	// Shows the filled icon at once, matching what LoadDateToDescription would now
    	    	// choose for this chapter.
    	    	bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.signet_add);    	    	
    	    	ibSignetDesc.setImageBitmap(bitmap);
    	    } catch (Exception e) { 		    	
    	    }
    	    Toast.makeText(this, localResources.getString(R.string.bookmark_added), Toast.LENGTH_LONG).show();	
    		break;	 	    	
    	// ibConfigDesc----------------------------------------------------------------------
    	 case R.id.iibConfigDesc:
      		// ---------------------  		
    			 Intent c = new Intent();
    			 c.setClass(this, Config.class);        
    		        startActivity(c);
    		        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);    		    	
    		break;		
    
        // ivLinesImage----------------------------------------------------------------------
    	case R.id.iivLinesImage:
    		// ---------------------
    			if(llTabButton.getVisibility() != View.VISIBLE) {
    				llTabButton.setVisibility(View.VISIBLE);    	    			
    			} else {
    				llTabButton.setVisibility(View.GONE); 
    				
    			}
    		break;	    		
    	} 
    }

	@Override 
	public boolean onTouch(View v, MotionEvent event) {
	    if (v.getId() == R.id.iwvHTML) {
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 500);
	        }
	    }
	
	    return false;
	}	
	
	@Override
	public boolean handleMessage(Message message) {
		boolean handled = false;
	
	    if (message.what == CLICK_ON_URL) {
	        Toast.makeText(this, "WebView clicked", Toast.LENGTH_SHORT).show();
	        handler.removeMessages(CLICK_ON_WEBVIEW);
	        handled = true;
	    }
	    else if (message.what == CLICK_ON_WEBVIEW) {
	        Toast.makeText(this, "WebView clicked", Toast.LENGTH_SHORT).show();
	        handled = true;
	    }

		return handled;
	}	
	
    
    
    // ------------------------ onResume -------------------------------  	
    @Override
    protected void onResume() {
    	try {  
    		
    	    // Rebuilding on resume picks up preference changes; any failure is swallowed so
    	    // super.onResume still runs.
    	    LoadDateToDescription(CAPTION);
     
    	 } catch (Exception e) {
         }
    	super.onResume();
    }  
    // ------------------------ End onResume ----------------------------- 	

	
    
	
	class MyTask extends AsyncTask<String, Void, String> {
	 
	  /**
	   * The progress dialog is created from the activity in the constructor, so the task has to be
	   * built on the UI thread before execute.
	   */
	  private ProgressDialog dialog;
	  private Context context;
	  private Description activity;
	 
	  public MyTask(Description activity) { 
		this.activity = activity;
	    context = activity;
	    dialog = new ProgressDialog(context);
	  }
	 
	  @Override
	  protected void onPreExecute() {
         
	      try {
	 	    // Uses the language-bound resources so the waiting message matches the chosen
	 	    // language.
	 	    dialog.setMessage(localResources.getString(R.string.search));
		    dialog.show();	
	      }catch (Exception e) {}	
	      
	    super.onPreExecute();
	 
	  }
	
	 
	  @Override                                         
	  protected String doInBackground(String... url) {    
		AssetManager asset_manager = null;		
	    String value = "";	
	    InputStream epubInputStream = null;
		try {
		   	// Open the book from the assets-------------------- 
			asset_manager = getApplicationContext().getAssets();
			// Each lookup reopens and parses the whole EPUB named by NAME_BOOK from the assets;
			// nothing is cached between taps.
			epubInputStream = asset_manager.open(NAME_BOOK);
		   
		   // Load Book from inputStream-----------------	
		    Book book = (new EpubReader()).readEpub(epubInputStream);	   
		     
		    
		    // Load file notes.xhtml using HtmlCleaner-------
	        HtmlCleaner cleaner = new HtmlCleaner();

            // load and clean HTML 
            TagNode rootNode = cleaner.clean(new String(book.getResources().getByHref("Text/notes.xhtml").getData()));            
           
            
            String note = url[0].replace("file:///android_res/", "").replace("Text/notes.xhtml#", "").replace("drawable/", "");
            
            // find the elements with the note id and join their texts
            TagNode[] linkElements = rootNode.getElementsByAttValue("id", note, true, true);                
            // Empty texts are skipped; the first non-empty one is bracketed and later ones are
            // appended after a space, so texts "1" and "Footnote" give "[1] - Footnote".
            for (int i=0; linkElements != null && i<linkElements.length; i++) {                                      	
            	 if (linkElements[i].getText().toString().trim().length()> 0) {
            		 if (value.trim().length() == 0) {
            			 value = "["+linkElements[i].getText().toString().trim() + "] -" ;
            		 } else {
            			 value = value+" " + linkElements[i].getText().toString().trim();
            		 }
            	 }
             }
		    
		    
		
		    
		} catch (Exception e) {		
			// Any failure, such as the book lacking Text/notes.xhtml, yields null instead of a
			// partial note.
			value = null;
		} finally {
			// The asset stream is closed whether or not parsing succeeded.
			try { if (epubInputStream != null) epubInputStream.close(); } catch (Exception e) {}
		}
		
	    return value;
	  }
	 
	  @Override 
	  protected void onPostExecute(final String result) {
	 
	    try {
	      // Dismisses only if still showing; a failure here is caught so the note dialog below
	      // still opens.
	      if (dialog.isShowing()) {
	        dialog.dismiss();
	      }
	    } catch (Exception e) {
	    	
	    }
        
	    try {
		     // The note appears in a dialog whose close button only dismisses it.
		     AlertDialog.Builder  builder1 = new AlertDialog.Builder(Description.this);
		     	builder1.setTitle(localResources.getString(R.string.note)).setMessage(result)
				   .setPositiveButton(localResources.getString(R.string.close), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
		            }
		         }).show();	
		
	    } catch (Exception e) {}
	    
	    
	    
	    
	    super.onPostExecute(result);
	  }
	}	    
    
    
	private class RowData {
			      
	    private Resource resource; 
	    private String title;                  
	   
	    public RowData() {
	    	super();
	    }
	    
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


}

// ------------------------ END -------------------------------------
