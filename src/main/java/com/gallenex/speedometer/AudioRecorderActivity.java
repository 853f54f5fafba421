/*
 * Lets the user record a voice clip through a VoiceRecorder, play it back, and pass the resulting
 * file path to the open RouteViewActivity. Button handlers drive the recorder and switch which
 * buttons are enabled. Two self-rescheduling one-second callbacks update the elapsed record and
 * play times until the recorder reports it is idle. The recording quality lives in a static field,
 * is loaded from shared preferences in onCreate and is saved from the settings dialog. In
 * unlicensed builds a banner ad is shown when a network exists, and a preloaded interstitial is
 * tried whenever the screen is left by cancel, back or choosing the file.
 */
package com.gallenex.speedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AudioRecorderActivity extends Activity {
	
	AdView adView;    
	/**
	 * Holds "high" or "low" and is shared by all instances; a tap in the quality dialog changes it
	 * at once, while only Save writes it to preferences.
	 */
	public static String recordingQuality="high";
	/**
	 * Set in onCreate and cleared in onDestroy; loadInterstitialAd uses it as the ad context and
	 * loads nothing while it is null.
	 */
	public static AudioRecorderActivity currentInstance=null;
	TextView recordButtonTextView = null;
	TextView playButtonTextView = null;
	TextView recordTimeTextView=null;
	TextView playTimeTextView=null;
	EditText fileNameEditText=null;
	TextView useFileButtonTextView=null;
	TextView recordedFileNameTextView=null;
	/**
	 * Created on the first record press; playButtonClicked and useThisAudioFileButtonClicked call
	 * it without a null check, so they must only be reachable after recordButtonClicked has run.
	 */
	VoiceRecorder recorder=null;
	/**
	 * Elapsed seconds, raised by one per timer tick; recordedSeconds also serves as the total
	 * shown beside the play time.
	 */
	int recordedSeconds=0;
	int playedSeconds=0;
	/**
	 * Handles of the latest pending ticks, passed to UiUtils.cancelCallbacks when a timer is
	 * reset.
	 */
	Runnable recordTimer=null;
	Runnable playTimer=null;
	String packageName="com.gallenex.androidbus";		
	/**
	 * Index 0 maps to "high" and index 1 to "low" in showQualityDialog.
	 */
	String[] qualityOptions={"High Quality","Low Quality"};
	String prefsName="settings_pref_name";
	String audioQualityKey="settings_audio_quality";
	/**
	 * Static, so a loaded interstitial outlives this instance and is reused rather than requested
	 * again.
	 */
	private static InterstitialAd interstitialAd = null;
	
	public AudioRecorderActivity()
	{
		super();
	}
	
	/**
	 * Builds the about dialog from its layout, renders the HTML string resource into it, and
	 * dismisses it on OK.
	 */
	private void showAboutDialog(){
		final Dialog dialog=new Dialog(this,R.style.Custom_Dialog);
		dialog.setContentView(R.layout.about_dialog);		
		TextView aboutTextView=(TextView)dialog.getWindow().findViewById(R.id.about_dialog_about_textview);
		aboutTextView.setText(Html.fromHtml(getString(R.string.about_cdata)));		
		TextView ok=(TextView)dialog.getWindow().findViewById(R.id.about_dialog_ok_textview);
		ok.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Called only for unlicensed builds; with no active network the banner is hidden and neither
	 * the banner nor the interstitial is requested.
	 */
	private void setupAdView(){
		adView=(AdView)findViewById(R.id.adview);
		if(isNetworkAvailable()){
			adView.setVisibility(View.VISIBLE);
			AdRequest.Builder builder= new AdRequest.Builder();
			builder.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA");
			builder.addTestDevice("EE61A018BC8D867B09BEF87C5658A24E");
			builder.addTestDevice("B3664BCF851F20631E307F4AF818A848");
			builder.addTestDevice("70890DE01D369D93C050DB73DDABEB7E");
			AdRequest adRequest=builder.build();
			adView.loadAd(adRequest);			
			loadInterstitialAd();
		}else{
			adView.setVisibility(View.GONE);
		}		
	}
	

	
	/**
	 * Returns early when an ad is already loaded; otherwise any unloaded ad is replaced by a new
	 * one bound to currentInstance and a load is started.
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
	 * Does nothing unless the build is unlicensed and an ad exists and has finished loading, so
	 * callers go on to finish either way.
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
		        
		        // The route screen's exit prompt is turned off only when an ad was really shown.
		        RouteViewActivity.exitPromptEnabled=false;
		    }			
			}
		}
	}

		
	/**
	 * True when the active network is connected or still connecting; a null NetworkInfo means no
	 * network.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null
	    // otherwise check if we are connected
	    if ( networkInfo!=null && networkInfo.isConnectedOrConnecting() ) {
	        return true;
	    }
	    return false;
	} 
	
	/**
	 * Runs from onResume; the null check on recordButtonTextView makes the lookups happen once,
	 * since all views are found together.
	 */
	void initViews(){
		if (recordButtonTextView == null) {
			recordButtonTextView = (TextView) findViewById(R.id.audio_recorder_record_button_textview);
			playButtonTextView = (TextView) findViewById(R.id.audio_recorder_play_button_textview);
			recordTimeTextView=(TextView)findViewById(R.id.audio_recorder_record_time_textview);
			playTimeTextView=(TextView)findViewById(R.id.audio_recorder_play_time_textview);
			fileNameEditText=(EditText)findViewById(R.id.audio_recorder_enterfilename_edittext);
			useFileButtonTextView=(TextView)findViewById(R.id.audio_recorder_usethisfile_button_textview);
			recordedFileNameTextView=(TextView)findViewById(R.id.audio_recorder_recorded_filename_textview);		
		}
	}
	
	public void audioRecorderCancelButtonClicked(View view){	
		showInterstitialAd();
		finish();
	}
	
	/**
	 * Must run after recorder.startRecording, because the first tick ends the chain if isRecording
	 * is still false.
	 */
	void resetRecordTimer(){
		recordedSeconds=0;
		recordTimeTextView.setText(UiUtils.formatTime(0));
		// A tick still pending from the last recording is cancelled, so only one chain counts.
		UiUtils.cancelCallbacks(recordTimer);
		startRecordTimer();
	}
	
	/**
	 * Each tick reschedules itself only while recording, so after stopping the chain ends and
	 * recordedSeconds keeps its count, e.g. three ticks leave 3 as the total for playback.
	 */
	void startRecordTimer(){		
		recordTimer=UiUtils.runDelayed(1000,new UiUtils.Callback() {									
			@Override
			public void execute() {
				if(recorder!=null && recorder.isRecording()){
				recordedSeconds++;
				recordTimeTextView.setText(UiUtils.formatTime(recordedSeconds));
				startRecordTimer();
				}
			}
		});
	}
	
	/**
	 * Must run before startRecording so the chosen name applies to the new recording; an empty
	 * field passes an empty name to the recorder.
	 */
	void prepareFileName(){
		if(!fileNameEditText.getText().toString().equals("")){			
			recorder.setFileName(fileNameEditText.getText().toString());
		}
		else			
			recorder.setFileName("");
		
		Log.e("AudioRecorder: ", "getLastFileName() : "+recorder.getOutputPath());
	}
	
	/**
	 * The play display shows the played time and the total time separated by two spaces.
	 */
	void resetPlayTimer(){
		playedSeconds=0;
		playTimeTextView.setText(UiUtils.formatTime(0)+"  "+UiUtils.formatTime(recordedSeconds));
		UiUtils.cancelCallbacks(playTimer);
		startPlayTimer();
	}
	
	/**
	 * While playback runs, the played count climbs once per second; on the first tick after
	 * playback ends, the display resets to zero, the button reads Play again and recording is
	 * re-enabled.
	 */
	void startPlayTimer(){		
		playTimer=UiUtils.runDelayed(1000,new UiUtils.Callback() {									
			@Override
			public void execute() {
				if(recorder!=null)		
					if(recorder.isPlaying()){
				playedSeconds++;
				playTimeTextView.setText(UiUtils.formatTime(playedSeconds)+"  "+UiUtils.formatTime(recordedSeconds));
				startPlayTimer();
					}else{
						playTimeTextView.setText(UiUtils.formatTime(0)+"  "+UiUtils.formatTime(recordedSeconds));
						playButtonTextView.setText("Play");
						recordButtonTextView.setEnabled(true);
					}
			}
		});
	}
	
	/**
	 * Refuses with a toast while recording; otherwise preselects the row that matches the current
	 * quality.
	 */
	void showQualityDialog(){
		if(recorder!=null && recorder.isRecording()){
			MainActivity.showToast("Recorder settings could not be changed during an ongoing recording process! Please try later..");
			return;
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Recording Quality");
		builder.setSingleChoiceItems(qualityOptions,recordingQuality.equals("high")?0:1,new DialogInterface.OnClickListener() {							
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0)
					recordingQuality="high";
					else
						recordingQuality="low";
			}
		});
		
		builder.setPositiveButton("Save",new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveQualityPreference();
			}
		});
		
		builder.setNegativeButton("Cancel", null);
		
		builder.show();
	}
	
	/**
	 * Falls back to "high" when nothing has been saved.
	 */
	void loadQualityPreference(){
		SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
		recordingQuality=preferences.getString(audioQualityKey, "high");
	}
	
	/**
	 * The commit runs on a new thread so the disk write stays off the UI thread; it stores
	 * whatever recordingQuality holds when the thread runs.
	 */
	void saveQualityPreference(){
		new Thread(new Runnable() {			
			@Override
			public void run() {
		      SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
		      SharedPreferences.Editor editor=preferences.edit();		      
		      editor.putString(audioQualityKey, recordingQuality);		      
		      editor.commit();
			}
		}).start();		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_recorder_a);		
		// Must be set before setupAdView, because loadInterstitialAd needs it as the ad context.
		currentInstance=this;
		
    	// The action bar exists only from Honeycomb on; any exception here, such as a null action
    	// bar, is swallowed so the screen still opens.
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
    		try{
    		   getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue)); 
    		   if(ManualLicensingActivity.licensed)
    	    		getActionBar().setSubtitle("Genuine Version");
    	    	else
    	    		getActionBar().setSubtitle("Demo Version");	   
    		}catch(Exception ex){
    			
    		}
    	}
		
		if(!ManualLicensingActivity.licensed)
		  setupAdView();
		
		loadQualityPreference();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.audio_recorder, menu);
		return true;
	}
	
	/**
	 * Cancels an unfinished recording, handles playback, then drops the recorder and the static
	 * instance reference.
	 */
	@Override
	public void onDestroy(){	
		super.onDestroy();
		if(recorder!=null){
			if(recorder.isRecording())
				recorder.cancelRecording();
			if(recorder.isPlaying()){
				recorder.startPlayback();		
			}
			recorder.stopPlayback();
		}
		recorder=null;
		currentInstance=null;
	}	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the interstitial can be tried before the activity finishes.
        if(keyCode== KeyEvent.KEYCODE_BACK){  
        	showInterstitialAd();

			finish();
            return true;
	    }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id ==R.id.action_audio_recorder_about){
			showAboutDialog();
			return true;
		}else if(id==R.id.action_audio_recorder_settings){
			showQualityDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	 @Override 
	  public void onPause() {    
	    super.onPause(); // Always call the superclass method first
	  
	  
	}

	 @Override 
	  public void onResume() {
		    super.onResume();
		    // The activity has become visible (it is now "resumed").
		    initViews();
		    
	}
	 
	 /**
	  * Three cases: a running recording is stopped; an existing idle recorder starts a new take;
	  * no recorder yet creates one and starts.
	  */
	 public void recordButtonClicked(View view){
		 if(recorder!=null){
		 if(recorder.isRecording()){
			 recorder.stopRecording();
			 recordButtonTextView.setText("Record");
			 // After a stop, play and use-file become available, the path is shown and the play
			 // display starts at zero against the recorded total.
			 playButtonTextView.setEnabled(true);
			 playTimeTextView.setText(UiUtils.formatTime(0)+"  "+UiUtils.formatTime(recordedSeconds));
			 recordedFileNameTextView.setText(recorder.getOutputPath());
			 useFileButtonTextView.setEnabled(true);
			 Log.e("AudioRecorder", "getLastFileName(): "+recorder.getOutputPath());
			 return;
		 }
		 // The media player from any earlier playback is released before a new recording begins.
		 recorder.releaseMediaPlayer();
		 prepareFileName();
		 recorder.startRecording();		 
		 resetRecordTimer();
		 recordButtonTextView.setText("Stop");
		 playButtonTextView.setEnabled(false);
		 useFileButtonTextView.setEnabled(false);
		 }else{			 			 
			 recorder=new VoiceRecorder();
			 prepareFileName();
			 recorder.startRecording();			 
			 resetRecordTimer();
			 recordButtonTextView.setText("Stop");
			 playButtonTextView.setEnabled(false);
			 useFileButtonTextView.setEnabled(false);
		 }
	 }
	 
	 /**
	  * Toggles playback; recording stays disabled while playing, so the two never run together.
	  */
	 public void playButtonClicked(View view){
		 if(recorder.isPlaying()){
			 recorder.stopPlayback();
			 playButtonTextView.setText("Play");
			 recordButtonTextView.setEnabled(true);
			 playTimeTextView.setText(UiUtils.formatTime(0)+"  "+UiUtils.formatTime(recordedSeconds));
			 return;
		 }		 
		 recorder.startPlayback();
		 resetPlayTimer();
		 playButtonTextView.setText("Stop");
		 recordButtonTextView.setEnabled(false);		 
	 }
	 
	 /**
	  * Writes the path into each route field that exists; with no RouteViewActivity instance
	  * nothing happens and the screen stays open.
	  */
	 public void useThisAudioFileButtonClicked(View view){
		 if(RouteViewActivity.instance!=null){
			 if(RouteViewActivity.instance.audioFileEdit!=null)
				 RouteViewActivity.instance.audioFileEdit.setText(recorder.getOutputPath());
			 if(RouteViewActivity.instance.audioFileEditText!=null)
				 RouteViewActivity.instance.audioFileEditText.setText(recorder.getOutputPath());
			 
			 showInterstitialAd();
			 
			 finish();
		 }
	 }
}
