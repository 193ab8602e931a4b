package com.elvotra;

import android.app.Activity;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class EW_updateAppConfigData extends Activity {

	public String configData = "";
	

	/**
	 * Returns at once because the check runs on a new thread. configData is written from that
	 * thread and is not ready when this method returns.
	 */
	public void updateData() {
		BT_debugger.showIt("on create in ew  updateappconfigdata");

		Thread thread = new Thread() {
			public void run() {
				//If a cached copy of the app's JSON configuration exists, check the host for a newer
				//version (using the Last-Modified header) and, if one is found and valid, download,
				//cache and parse it.
				
			String cachedConfigModifiedFileName = community2go_appDelegate.cachedConfigModifiedFileName;
			String configurationFileName = community2go_appDelegate.configurationFileName;
			String cachedConfigDataFileName = community2go_appDelegate.cachedConfigDataFileName;
				
				//Step 1 get the text data from the cached app config file
				configData = BT_fileManager.readTextFileFromCache(cachedConfigDataFileName);
				Log.i("Periodic Task", "loadAppConfigData reading " + cachedConfigDataFileName + " from the applications download cache...");
				Log.i("Perdiodic Task", ":loadAppConfigData ignoring BT_config.txt file included in the project (using cached version instead)...");
			
				// A cached text of 0 or 1 characters counts as no cached copy, and then no online
				// check is made at all.
				int length = configData.length();
				try {
					if (length > 1) {
						//the  app configuration file has been read from the cache. It's now time to check online
						//to see if there is a more recent file to download.
				
						//Download the data from the host-side, formatted as a JSON data structure
						String dataURL = community2go_appDelegate.rootApp.getDataURL();
						dataURL = BT_strings.mergeBTVariablesInString(dataURL);
					
						// A merged URL of 5 characters or fewer counts as unset, and nothing is
						// downloaded.
						if (dataURL.length() > 5) {
							// The mode is added with "&", so dataURL is expected to already have a
							// query string.
							if (community2go_appDelegate.rootApp.getCurrentMode().length() > 1) dataURL = dataURL + "&currentMode=" + community2go_appDelegate.rootApp.getCurrentMode();
					
							Log.i("Periodic Task", ":loadAppConfigData downloading app data from: " + dataURL);
					
							boolean newFile = false;
							URL url = new URL(dataURL);
							HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
							System.out.println(httpCon.getHeaderFields());
							//if the date in the header has changed, then necessary to auto download.
							long date = httpCon.getLastModified();
							httpCon.disconnect();
							// getLastModified returns 0 when the header is missing, so every check
							// against such a host downloads again.
							if (date == 0) {
								BT_debugger.showIt("no last modified date exists");
					
								//there is no modified date, so treat the file as new
								newFile = true;
								BT_strings.setPrefString("lastModDate", new Date().toString());
								BT_debugger.showIt("saving  last mod date to: " + new Date().toString());
							} else {
								BT_debugger.showIt("this is the last mod date : " + new Date(date));
								String oldDate = BT_strings.getPrefString("lastModDate");
								// Dates are compared as Date.toString text. The stored value must
								// be written in the same format, or every check will look like a
								// change.
								String newDate = new Date(date).toString();
								//compare previous date to the most recent date, and if the dates are different, save new file.
								if (!oldDate.equals(newDate)){
									newFile = true;
									// The new date is stored before the download. If the download
									// or validation below fails, it is cleared, so the next check
									// downloads again.
									BT_strings.setPrefString("lastModDate", newDate);
									BT_debugger.showIt("saving  last mod date to: " + newDate);
								}
							}
					
							if (newFile) {	
								//Step 2 Download contents from the data URL
								//This method is blocking; program execution continues after data is read in from the source data.
								BT_downloader objDownloader = new BT_downloader(dataURL);	
								objDownloader.setSaveAsFileName("");
								String downloadedData = objDownloader.downloadTextData();
							
								//Step 3 if some data was downloaded then validate and parse it
								if (downloadedData.length() > 5) {
									//If the downloaded file's contents are valid, then save them to the cache after 
									//clearing the cache first. Then process the downloaded config file, otherwise report
									//and error and continue working with the cached file.
							
									if (community2go_appDelegate.rootApp.validateApplicationData(downloadedData)) {
										Log.i("ew_updateappconfigdata", ":valid data");
										//The new file downloaded from the host is valid, use it.
								
										configData = downloadedData;
										BT_fileManager.deleteAllCachedData(cachedConfigModifiedFileName);
										BT_fileManager.saveTextFileToCache(downloadedData, cachedConfigDataFileName);
								
										// What gets parsed is the text read back from the cache,
										// so it matches what a later read from the cache returns.
										configData = BT_fileManager.readTextFileFromCache(cachedConfigDataFileName);
										community2go_appDelegate.rootApp.parseAppJSONData(configData);
									} else {
										Log.i("ew_updateappconfigdata", ":loadAppConfigData done downloading. Newly downloaded data is NOT valid, not caching. Try a JSON validator?");
										BT_strings.setPrefString("lastModDate", "");
									}
								} else {
									//If a connection is available but data isn't downloaded than an error has occurred. 
									Log.i("ew_updateappconfigdata", ":loadAppConfigData ERROR (7) downloading data from: " + dataURL);
									BT_strings.setPrefString("lastModDate", "");
								}
							}
						}//endif data being downloaded 
					}//endif length > 1
				} catch (Exception e) {
					Log.i("ew_updateappconfigdata", ":loadAppConfigData An exception occurred (55). " + e.toString());
					// Any failure, such as a bad URL or a network error, clears configData,
					// including text that was already read from the cache.
					configData = "";
				}

			}
		};
		thread.start();
		
	}

}
