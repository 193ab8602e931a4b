package com.elvotra;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.orm.SugarContext;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

	// app delegate
	// Class that keeps the root set of data (extends Application class)
	public class community2go_appDelegate extends MultiDexApplication {

		
		/**
		 * Assigned only as the last step of onCreate, so getInstance returns null until onCreate
		 * has finished.
		 */
		private static community2go_appDelegate mInstance;
			
		/**
		 * Set in onCreate from configFileNameForLocale before the config update service is started.
		 */
		public static String configurationFileName;
		
		static public Application theApplication;
		static public Context theContext;
		static public boolean foundUpdatedLocation;
		static public boolean showDebugInfo = true;
		
		public static final String TAG = community2go_appDelegate.class.getSimpleName();

		/**
		 * Special allowed input characters, includes alphabetic, numeric, dash, underscore, period, at, exclamation, dollar
		 */
		public static String allowedInputCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-.@!$";

		/**
		 * Cached config data file, this is the name of the file that the json config data is cached in
		 */
		public static String cachedConfigDataFileName = "cachedAppConfig.txt";

		/**
		 * Cached config data last modified file, this file's modified date is the lst time the config
		 * data file was updated.
		 */
		public static String cachedConfigModifiedFileName = "appModified.txt";	
		
		/**
		 * Audio player
		 */
		public MediaPlayer audioPlayer;
		
		/**
		 * Recreated on every onCreate, after the audio player has been reset and the sound effect
		 * task started.
		 */
		public static BT_application rootApp;
		
		/**
		 * The Nickname of the app delegate object 
		 */
		public static String delegateName = "testapplication_appDelegate";
		
		static public ArrayList<String> soundEffectNames = new ArrayList<String>();
		static public ArrayList<MediaPlayer> soundEffectPlayers = new ArrayList<MediaPlayer>();
		
		public static String googleCloudMessagingProjectNumber="";
		
		private RequestQueue mRequestQueue;
		
		/**
		 * Picks the config file for the device language, if that language is listed in languages.properties
		 * @return the name of the config file to use
		 */
		public static String configFileNameForLocale(Context appcontext){
			// Two-letter language code of the device locale, for example "fr", which becomes
			// "BT_config_fr.txt" when listed.
			String loc = Locale.getDefault().getLanguage();
			String currentBT_config = "BT_config.txt";
			InputStream is;
			try {
				BT_debugger.showIt("this is the app context "+appcontext);
				is = appcontext.getAssets().open("languages.properties");
				Properties languageproperties = new Properties();
				languageproperties.load(is);
				// languages.properties must hold numberoflanguages and the entries language[0] to
				// language[k-1]. For example numberoflanguages=2, language[0]=en, language[1]=fr
				// on a French device gives BT_config_fr.txt.
				int k = Integer.parseInt(languageproperties.getProperty("numberoflanguages"));
				BT_debugger.showIt("number of languages is :"+k);
				for(int i=0;i<k;i++){
					String mylang = languageproperties.getProperty("language["+i+"]");
					
					BT_debugger.showIt("this is mylang (from config file) : "+mylang);
					BT_debugger.showIt("this is the loc variable, from default languages: "+loc);
					// The first matching entry wins; with no match the default BT_config.txt is
					// kept.
					if(mylang.equals(loc)){
						BT_debugger.showIt("mylang = loc");
						currentBT_config = "BT_config_"+loc+".txt";
						break;
					}
				}
				
			} catch (IOException e) {
				// If the properties asset cannot be read, the default BT_config.txt is returned.
				e.printStackTrace();
			}
			
			BT_debugger.showIt("this is the current bt config file: "+currentBT_config);
			return currentBT_config;
		}
		/** OnCreate 
		 * 
		 */
		@Override
		public void onCreate() {
			
			super.onCreate();
			BT_debugger.showIt(delegateName + ": onCreate");
			
			Resources resources = getResources();
			
			AssetManager assetManager = resources.getAssets();
			Context mycontext=getApplicationContext();
			// Paired with SugarContext.terminate in onTerminate.
			SugarContext.init(mycontext);
            Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
            
         InputStream inputStream;
		try {
			inputStream = assetManager.open("parseconfig.properties");
			Properties properties = new Properties();
		    properties.load(inputStream);
		    BT_debugger.showIt("initialising parse");
		    BT_debugger.showIt("parseappid and parseclientkey loaded");
            // Both keys come from the parseconfig.properties asset. If that asset cannot be
            // opened, Parse is not initialised and the global subscription below is skipped.
            Parse.initialize(mycontext, properties.getProperty("parseappid"), properties.getProperty("parseclientkey"));
            // Subscribes this install to the "global" push channel.
            ParsePush.subscribeInBackground("global");
		    WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		    String devid = wm.getConnectionInfo().getMacAddress();
		    BT_debugger.showIt("this is the device id "+devid);
		    String parsedevid = (String) ParseInstallation.getCurrentInstallation().get("deviceID");
		    
            BT_debugger.showIt("this is parsedevid "+parsedevid);
            BT_debugger.showIt("device id beging put on parse");
            
		} catch (IOException e) {
			//this should not happen because should always be a properties file for parse.
			System.err.println("Failed to open parse property file");
			 e.printStackTrace();
		}
			String tmpGcmNumber = "";
			try {
				// Reads the googleCloudMessagingProjectNumber meta-data entry from the manifest;
				// NameNotFoundException leaves tmpGcmNumber empty.
				tmpGcmNumber = getPackageManager().getApplicationInfo( getPackageName(), PackageManager.GET_META_DATA).metaData.get("googleCloudMessagingProjectNumber").toString();
				BT_debugger.showIt("Register etc googlecloudmessagingprojectnumber is : "+tmpGcmNumber);
			} catch (PackageManager.NameNotFoundException e) { 
				// no googleCloudMessagingProjectNumber was found
			}
	        // A value is kept only if it is longer than one character and is not the placeholder
	        // text. Otherwise the field is set to the empty string.
	        if(tmpGcmNumber.length()>1 && !tmpGcmNumber.equalsIgnoreCase("YOUR_GOOGLE_GCM_PROJECT_NUMBER_GOES_HERE") ){
	        	googleCloudMessagingProjectNumber = tmpGcmNumber;
	        }else{
	        	googleCloudMessagingProjectNumber = "";
	        }
            
            
			// These must be set before configFileNameForLocale and startService below, which both use theContext.
			theContext = this;
			theApplication = this;
			foundUpdatedLocation = false;
			
					// Get the configuration file
			configurationFileName = community2go_appDelegate.configFileNameForLocale(theContext);
			
			BT_debugger.showIt("about to start background service to update the config file");
			//start the background update of the config file service
			Intent startServiceIntent = new Intent(theContext, BackgroundAppConfigService.class);	
			// Started only after configurationFileName has been chosen.
			theContext.startService(startServiceIntent);
			BT_debugger.showIt("this is the start service intent: "+startServiceIntent);
			
			
			// ------------------------------------------------
			// Reset the audio player.
			// ------------------------------------------------
			this.initAudioPlayer();
			
			// ------------------------------------------------
			// Start the sound effects loader
			// ------------------------------------------------
			SoundEffectLoader soundEffectsLoader = new SoundEffectLoader();
			// The arguments are not read; the task only logs.
			soundEffectsLoader.execute("", "");
			
			
			// ---------------------------------------------------------------------
			// Create the rootApp.
			// ---------------------------------------------------------------------
			rootApp = new BT_application();
			BT_debugger.showIt("about to finish oncreate for app delegate"); 
			// Set last, so getInstance never returns an instance whose onCreate is still running.
			mInstance = this;
		}
		
		/** onLowMemory 
		 * 
		 */
		@Override
		 public void onLowMemory(){
			BT_debugger.showIt(delegateName + ": onLowMemory");
			super.onLowMemory();
		 }
		
		
		/**
	     * onTerminate 
	     */
		@Override
		public void onTerminate(){
			BT_debugger.showIt(delegateName + ": onTerminate");
			super.onTerminate();

            // Clears the Sugar state set up by SugarContext.init in onCreate.
            SugarContext.terminate();
		}
		 
		
		/**
		 * OnTrimMemory
		 */
		@Override 
		public void onTrimMemory (int level){
			// Only logs the trim level; no memory is released here.
			BT_debugger.showIt(delegateName + ": onTrimMemory with level: "+level);
		}
		
		
			
		// ----------------------------------------------------------
		// Get the Application (for access from anywhere in the app)
		// ----------------------------------------------------------
		static public Application getApplication(){
			return theApplication;
		}
		
		static public Context getContext(){
			return theContext;
		}
		
		
		public void initAudioPlayer() {
			
			BT_debugger.showIt(delegateName + ":" + "loadAudioPlayer");
			
			// Drops the reference only, so the next loadAudioForScreen starts from no player.
			audioPlayer=null;
		}
		
	    /**
	     * loadAudioForScreen 
	     * @param theScreenData - The data for the screen which may include audio to play
	     */
	    public void loadAudioForScreen(BT_item theScreenData)
	    {
			BT_debugger.showIt(delegateName + ":" + "loadAudioForScreen with nickname: "+theScreenData.getItemNickname());
			
	    	// Function to load the audio of the screen into memory to play below (if we have audio linked)
	    	// ---------------------------------------
	    	// Load screen audio (within project and just included) - json audioFileName var - assets folder BT_Audio named filename
	    	// Load screen audio (from server) - json audioFileURL var - http address
	    	String audioFileName = BT_strings.getJsonPropertyValue(theScreenData.getJsonObject(), "audioFileName", "");
	    	String audioFileURL = BT_strings.getJsonPropertyValue(theScreenData.getJsonObject(), "audioFileURL", "");
	    	// Lookup order is the cached file first, then the BT_Audio asset folder. The URL is
	    	// tried only when no file name is given.
	    	if (audioFileName.length() > 1) 	    	{
	    		if (BT_fileManager.doesCachedFileExist(audioFileName) == true) 	        	{
	        		// -----------------------------------
	        		// We found a cached audio file with this name, so play it
	        		// -----------------------------------
	        		try 	{
	        		  if (this.audioPlayer!=null) {
	        			this.audioPlayer.release();
	        			this.audioPlayer=null;
	        		  }
	        		  
	        		  this.audioPlayer = new MediaPlayer();
	        		  this.audioPlayer.setVolume(0.5f, 0.5f);
	        		  this.audioPlayer.setDataSource(getFileStreamPath(audioFileName).getPath());
	        		  this.audioPlayer.prepare();
	      		      this.audioPlayer.start();
	        		    	        		  
	        		} 	        		catch (Exception e) 	        		{
	        			BT_debugger.showIt(delegateName + ":" + "loadAudioForScreen Exception loading an audio file from the cache: "+audioFileName+" ERROR: "+e.toString());
	        		} 	        		
	    		}
	    		else {
	    			// File didn't exist in the cache, is it in the Android project
	    			
	    			// If the name is neither cached nor in BT_Audio, nothing plays and nothing is
	    			// logged.
	    			if (BT_fileManager.doesProjectAssetExist("BT_Audio", audioFileName) == true)
	    			{

	        		// -----------------------------------
	        		// We found an included audio file with this name, so play it (in the Android project)
	        		// -----------------------------------
	        		try 	{
	        		  if (this.audioPlayer!=null) {
	        			this.audioPlayer.release();
	        			this.audioPlayer=null;
	        		  }
	        		  
	        		  AssetFileDescriptor audioFile = getAssets().openFd("BT_Audio/" + audioFileName);
	        		  this.audioPlayer = new MediaPlayer();
	        		  this.audioPlayer.setDataSource(audioFile.getFileDescriptor(), audioFile.getStartOffset(), audioFile.getLength());
	        		  this.audioPlayer.setVolume(0.8f, 0.8f);
	        		  this.audioPlayer.prepare();
	      		      this.audioPlayer.start();
	        		    	        		  
	        		} 	        		catch (Exception e) 	        		{
	        			BT_debugger.showIt(delegateName + ":" + "loadAudioForScreen Exception loading an audio file included in the Android project: "+audioFileName+" ERROR: "+e.toString());
	        		} 	
	    			}
	    		}
	    	}
	    	else if (audioFileURL.length() > 1) 	    	{
	    			// No audio file name, so try to load from the URL
	        		try 	{
	        		  if (this.audioPlayer!=null) {
	        			this.audioPlayer.release();
	        			this.audioPlayer=null;
	        		  }
		        		this.audioPlayer = new MediaPlayer();
		      		    this.audioPlayer.setVolume(0.5f, 0.5f);		      		    
		      		    this.audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		      		    this.audioPlayer.setDataSource(audioFileURL);
		      		    // The call blocks the calling thread until buffering is done. Any failure
		      		    // is only logged and is not rethrown.
		      		    this.audioPlayer.prepare(); // might take long! (for buffering, etc)
		      		    this.audioPlayer.start();
	      		    
	        	} 	catch (Exception e) 	        		{
	        			BT_debugger.showIt(delegateName + ":" + "loadAudioForScreen Exception loading an audio file from a URL: "+audioFileURL+" ERROR: "+e.toString());
	        	} 	        		
	    		}
	    	
	    	// Logs only when both values are empty; a single-character value skips playback and
	    	// this log alike.
	    	if (audioFileName.length() < 1 && audioFileURL.length() < 1) 	    	{
	    		// -----------------------------------
	    		// We didn't find any audio name and no audio URL for this screen, so just be done.
	    		// -----------------------------------
	    		BT_debugger.showIt(delegateName + ":" + "loadAudioForScreen No audio name or URL for this screen.");

	    	}
	    	
	    	
	    }
		
		/**
		 * playSoundEffect - sound effects are disabled, this only logs the request
		 * @param theFileName
		 */
		public static void playSoundEffect(String theFileName){
			// Only logs; no sound is played.
			BT_debugger.showIt(delegateName + ":" + "playSoundEffect: "+theFileName);
			BT_debugger.showIt(delegateName + ":" + "playSoundEffect: DISABLED");
		}	
		
		
		/**
		 * getInstance 
		 * @return
		 */
		public static synchronized community2go_appDelegate getInstance() {
			// Returns null before onCreate completes.
			return mInstance;
		}
		
		/**
		 * getRequestQueue 
		 * @return
		 */
		public RequestQueue getRequestQueue() {
			if (mRequestQueue == null) {
				// Created lazily with the application context, so the queue is not tied to any
				// activity.
				mRequestQueue = Volley.newRequestQueue(getApplicationContext());
			}
			
			return mRequestQueue;
		}
		
		   /**
	     * SoundEffectLoader - asynchronous sound effect loader, loading is currently disabled
	     *
	     */	
	    private class SoundEffectLoader extends AsyncTask<String, Void, String> {


	    
	    	/**
	    	 * Only logs and returns ""; nothing is loaded into soundEffectNames or
	    	 * soundEffectPlayers.
	    	 */
	    	@Override
	    	protected String doInBackground(String... theParams) {
	    		// RUNS IN BACKGROUND - BE CAREFUL OF THREAD MIX UPS!!
				BT_debugger.showIt(delegateName + ":" + "SoundEffectLoader:doInBackground initSoundEffects");
				
				BT_debugger.showIt(delegateName + ":" + "SoundEffectLoader:doInBackground initSoundEffects DISABLED");
				
				return "";
				
	    	}
	    	
	       
	    }
		
		
		/**
		 * Add the req request to the requestqueue with the given tag
		 * @param req
		 * @param tag
		 */
		public <T> void addToRequestQueue(Request<T> req, String tag) {
			// Set the tag on the request
			req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

			// Add the request to the RequestQueue.
			getRequestQueue().add(req);
		}

		/**
		 * Add the req request to the requestqueue
		 * @param req
		 */
		public <T> void addToRequestQueue(Request<T> req) {
			// Set the tag on the request
			req.setTag(TAG);

			// Add the request to the RequestQueue.
			getRequestQueue().add(req);
		}

		/**
		 * cancelPendingRequests
		 * @param tag - Object tag
		 */
		public void cancelPendingRequests(Object tag) {
			// If no request was ever queued, the queue does not exist and there is nothing to
			// cancel. Requests added without a tag, or with an empty one, carry TAG.
			if (mRequestQueue != null) {
				mRequestQueue.cancelAll(tag);
			}
		}
		
		
		
	}
