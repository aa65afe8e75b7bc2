/*
 * Entry screen that settles the interface language before handing off to PhoneMain. It reads
 * language, day/night mode and text size from shared preferences. When no language is stored, it
 * guesses one from the system locale and shows a four-button chooser; otherwise it forwards
 * straight to PhoneMain and finishes. A tap on a language stores it through SaveDateOfBase and
 * forwards the same way. Both paths rewrite the preferences with bViewPub set back to true.
 */
package com.norronex.anna_ahmatova;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

public class Index extends Activity  implements View.OnClickListener {
    
	/**
	 * True while the chooser must be shown, which is when no language has been stored.
	 */
	public static boolean bSelectLanguage = false;

	//bViewPub
	public static boolean bViewPub = true;
	public static String sLanguage = "";
	public static int iDayNight = 0;    
	public static int iTextsize = 12;

	Resources localResources;
	
	
	ImageView ivMain;
	LinearLayout llMain;
	LinearLayout llMainLanguage;
	ImageButton ibMainLanguageEnglish;
	ImageButton ibMainLanguageRussian;
	ImageButton ibMainLanguageFrancais;	
	ImageButton ibMainLanguageDeutsch;
    
	@Override
    public void onCreate(Bundle icicle) {
		
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.index);  
        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     

    	
        // PREFERENCES--------------------------------------------------------------------		
		SharedPreferences myPrefs = getSharedPreferences(getPackageName() + "_preferences",
		        MODE_PRIVATE);
		
        // load pref.----------------------------------------------  
		sLanguage = myPrefs.getString("sLanguage", "");
        iDayNight  = myPrefs.getInt("iDayNight", 0);
        iTextsize  = myPrefs.getInt("iTextsize", 12);
		// An empty stored language means first run: the system locale's first two letters pick ru,
		// en, de or fr, so de_DE gives de, while es_ES matches none and keeps the en default.
		if (sLanguage.trim().length() == 0) {
			bSelectLanguage = true;
			sLanguage = "en";
			Configuration sysConfig = getResources().getConfiguration();
			Locale curLocale = sysConfig.locale;
			if (curLocale.toString().substring(0, 2).toLowerCase().compareTo("ru") == 0) {
				sLanguage = "ru";
			}
			if (curLocale.toString().substring(0, 2).toLowerCase().compareTo("en") == 0) {
				sLanguage = "en";
			}
			if (curLocale.toString().substring(0, 2).toLowerCase().compareTo("de") == 0) {
				sLanguage = "de";
			}
			if (curLocale.toString().substring(0, 2).toLowerCase().compareTo("fr") == 0) {
				sLanguage = "fr";
			}	
			// Display settings also fall back to light mode and size 12 on first run.
			iDayNight =0;
			iTextsize =12; 
		} else {
			bSelectLanguage = false;
		}
		
        Resources r = getResources();                    
		Locale locale2 = new Locale(sLanguage);
		Locale.setDefault(locale2);
	    Configuration config2 = new Configuration();
	    config2.locale = locale2;
	    // Language-bound resources; Locale.setDefault also switches the process default locale.
	    localResources = new Resources(r.getAssets(), r.getDisplayMetrics(), config2);
        
        
		// findViewById ----------------------------------------------------------------------		
		ivMain = (ImageView)this.findViewById(R.id.iivMain); 
		llMainLanguage = (LinearLayout)this.findViewById(R.id.illMainLanguage);
		ibMainLanguageEnglish = (ImageButton)this.findViewById(R.id.iibMainLanguageEnglish);	
		ibMainLanguageRussian = (ImageButton)this.findViewById(R.id.iibMainLanguageRussian);
		ibMainLanguageFrancais = (ImageButton)this.findViewById(R.id.iibMainLanguageFrancais);		
		ibMainLanguageDeutsch = (ImageButton)this.findViewById(R.id.iibMainLanguageDeutsch);		
               
		

        // ---------------------------------------------------
        ibMainLanguageEnglish.setOnClickListener(this);
        ibMainLanguageRussian.setOnClickListener(this);
        ibMainLanguageFrancais.setOnClickListener(this);
        ibMainLanguageDeutsch.setOnClickListener(this);
        
        
        // ---SAVE PREFERENCE--------------------------------------------------------------------

		SharedPreferences.Editor edd = myPrefs.edit();

		// Written on every launch; the language only once one is chosen, so the chooser stays
		// until a tap. bViewPub is forced back to true, so the ad returns.
		if (bSelectLanguage == false) edd.putString("sLanguage", sLanguage);
		edd.putBoolean("bViewPub", true);
		edd.putInt("iDayNight", iDayNight);
		edd.putInt("iTextsize", iTextsize);
		edd.commit();    
        // ---bSelectLanguage?--------------------------------------------------------------------

		if (bSelectLanguage == false) {

			// Language known: the chooser is skipped, and finish removes this screen so back from
			// PhoneMain does not return here.
			llMainLanguage.setVisibility(View.GONE);
			
	        Intent c = new Intent();
	        c.setClass(this, PhoneMain.class);      
	        startActivity(c);                	        	    
	        finish();  
	        
	        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	         
	        
		} else {   
			// First run: the chooser stays until a language button calls SaveDateOfBase.
			llMainLanguage.setVisibility(View.VISIBLE);
		}        

    }            
    
//  ---SAVE PREFERENCE-------------------------------------------------------------------- 
    public void SaveDateOfBase(String mylanguage) {    	

    	// Stores the chosen language with the current display settings in one commit, then rebinds
    	// resources and forwards to PhoneMain like the stored-language path in onCreate.
    	sLanguage = mylanguage;
    	
    	// SAVE PREFERENCE-----------------------------------------------------------------		
		SharedPreferences myPrefs = getSharedPreferences(getPackageName() + "_preferences",
		        MODE_PRIVATE);
		
		SharedPreferences.Editor edd = myPrefs.edit();		
		edd.putString("sLanguage", sLanguage);
		edd.putBoolean("bViewPub", true);
		edd.putInt("iDayNight", iDayNight);		
		edd.putInt("iTextsize", iTextsize);	
		edd.commit(); 	
		
        Resources r = getResources();                    
		Locale locale2 = new Locale(sLanguage);
		Locale.setDefault(locale2);
	    Configuration config2 = new Configuration();
	    config2.locale = locale2;
	    localResources = new Resources(r.getAssets(), r.getDisplayMetrics(), config2);
		
		// ----------------------------------
		llMainLanguage.setVisibility(View.GONE);
		
		Intent c = new Intent();
    	c.setClass(this, PhoneMain.class);      
    	startActivity(c);  
    	finish(); 
        
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);        
        
        
       
    }      
//  ------------------------------------------------------------------------ 
    public void onClick(View v) {
        // Each flag button maps to its two-letter language code.
        switch (v.getId()) {
        
        case R.id.iibMainLanguageRussian:
        	SaveDateOfBase("ru");                            
            break;
        case R.id.iibMainLanguageEnglish:
        	SaveDateOfBase("en");                            
            break;
        case R.id.iibMainLanguageFrancais:
        	SaveDateOfBase("fr");                            
            break;
        case R.id.iibMainLanguageDeutsch:
        	SaveDateOfBase("de");                            
            break; 
        }
    } 
         
    @Override
    public void onBackPressed() {      
    	 // Back simply closes this screen.
    	 finish();    
    } 
    
    @Override
    protected void onResume() {
    	 
    	
    	super.onResume();        

    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    }  
	
}

// ------------------------ END -------------------------------------
