/*
 * Preference screen built from the preferences XML, with static key names that other code reads.
 * In unlicensed builds on Honeycomb or later, onCreate preloads an interstitial, and pressing back
 * tries to show it before finishing. MainService's shared-preference listener is registered in
 * onResume and removed in onPause, so it is attached only while this screen is in the foreground.
 */
package com.gallenex.speedometer;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainPreferencesActivity extends PreferenceActivity{
	/**
	 * Public key names for preferences that other classes look up.
	 */
	public static String  upRouteWaitingPlaceKey="uproute_waiting_place";
	public static String  downRouteWaitingPlaceKey="downroute_waiting_place";
	public static String  adcseSamplesCountTargetKey="adcse_samples_count_target";
	public static String  directionDetectionModeKey="direction_detection_mode";
	/**
	 * Set in onCreate and used as the interstitial's context.
	 */
	public static  MainPreferencesActivity currentInstance=null;
	private static InterstitialAd interstitialAd = null;
	
	public MainPreferencesActivity()
	{
		super();
	}
		
	
	private void initInterstitialAd(){
		loadInterstitialAd();
	}
	
	/**
	 * Returns early when an ad is already loaded; otherwise any unloaded ad is replaced by a fresh
	 * request bound to currentInstance.
	 */
	private void loadInterstitialAd(){
		if(currentInstance!=null){			
			if(interstitialAd!=null && interstitialAd.isLoaded()){
				Log.e("Ads: ", "Interstitial has already prepared...");
				return;
			}
			
			interstitialAd=new InterstitialAd(currentInstance);
		    // Set the ad unit id
			interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			final AdRequest adRequest=new AdRequest.Builder()
			.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA")
			.addTestDevice("EE61A018BC8D867B09BEF87C5658A24E")
			.addTestDevice("B3664BCF851F20631E307F4AF818A848")
			.addTestDevice("70890DE01D369D93C050DB73DDABEB7E")
			.build();	
			interstitialAd.loadAd(adRequest);	    
		    // Set the Listener		    
		    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			      @Override
			      public void onAdClosed() {
			    	  Log.e("Interstitial: ", "onAdClosed()...");
			      }
			  });
		}
	}
	
	/**
	 * Shows the ad only if the build is unlicensed and the ad exists and has loaded; otherwise it
	 * returns silently.
	 */
	private static void showInterstitialAd(){
		Log.e("Ads: ", "showInterstitial()...");
		if(!ManualLicensingActivity.licensed){
			if(interstitialAd!=null){
				Log.e("Ads: ", "showInterstitial()..");
		    // Show ad, if loaded...
		    if(interstitialAd.isLoaded()){
		    	Log.e("Ads: ", "showInterstitial().show()");
		        interstitialAd.show();	        
		    }			
			}
		}
	}
	
	
    /**
     * The interstitial is requested only inside the Honeycomb branch, so older API levels never
     * load one; any exception from action bar or ad setup is swallowed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
        addPreferencesFromResource(R.xml.preferences);        
        currentInstance=this;
    	try{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){        	     	        		
    		      getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));    		      
    		      if(ManualLicensingActivity.licensed){
    		    	  getActionBar().setSubtitle("Genuine Version");
    		      }else{
    		    	  getActionBar().setSubtitle("Demo Version"); 
    		    	  initInterstitialAd();
    		      }
        	    }	 
    	}catch(Exception ex){    		
    	}     
    }
            @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the interstitial is tried before finishing.
        if(keyCode== KeyEvent.KEYCODE_BACK){ 
        	showInterstitialAd();

			finish();
            return true;
	    }
        return super.onKeyDown(keyCode, event);
    }
       
    @Override
    protected void onPause(){
    	super.onPause();
    	
    	// Both static fields are checked because the service may not have set them up.
    	if(MainService.preferences!=null && MainService.preferenceListener!=null){   		
    		MainService.preferences.unregisterOnSharedPreferenceChangeListener(MainService.preferenceListener);    		
    	}
    	
    }
    
    @Override
    protected void onResume()
    {    	
    	super.onResume();
    	
    	if(MainService.preferences!=null && MainService.preferenceListener!=null)  
    		MainService.preferences.registerOnSharedPreferenceChangeListener(MainService.preferenceListener);           		

    }
    
}
