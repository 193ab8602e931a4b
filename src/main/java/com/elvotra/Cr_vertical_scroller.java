/*
 * A fragment that shows a screen's child items as a vertical list, optionally under a header
 * image, with optional timed auto-scrolling and an endless mode that repeats the items.
 * onCreateView reads style values and sizes the list to a share of the display width. It also
 * loads the header image from bundled resources, from the cache, or from a background download.
 * onResume fills childItems from cached text, a download thread, or the screen's own JSON, and
 * parseScreenData then installs the click handler and the adapter. The worker threads hand their
 * results back through the fields JSONData and myHeaderImageDrawable and a message to a handler;
 * onPause stops the auto-scroll loop.
 */
package com.elvotra;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scroll-listener callbacks only log or do nothing; auto-scrolling is driven by animationLoop,
 * not by scroll events.
 */
public class Cr_vertical_scroller extends BT_fragment implements AbsListView.OnScrollListener{

	/**
	 * Set true at the end of onCreateView; onResume restores the last selection only once this and
	 * didLoadData are both true.
	 */
	private boolean didCreate = false;
	/**
	 * Set true by parseScreenData once a childItems array was found; onResume reloads while this
	 * is false or the list is empty.
	 */
	private boolean didLoadData = false;
	/**
	 * Written by DownloadHeaderImageWorker on its thread and read by downloadHeaderImageHandler,
	 * which applies it to the view.
	 */
	private Drawable  myHeaderImageDrawable = null;
	/**
	 * Text written by DownloadScreenDataWorker; downloadScreenDataHandler treats an empty value as
	 * a failed download.
	 */
	private String JSONData = "";
	/**
	 * Items whose platform is Android or Both. parseScreenData clears and refills this list, and
	 * both the adapter and the row click handler read it.
	 */
	private ArrayList<BT_item> childItems = null;
	private ListView myListView = null;
	private ImageView headerImageView = null;
	/**
	 * Position of the last tapped row, or -1 if none; onResume scrolls back to it.
	 */
	private int selectedIndex = -1;
	/**
	 * Cache file name "<itemId>_screenData.txt", used both for reading cached data and as the
	 * download's save name.
	 */
	private String saveAsFileName = "";
	private String dataURL = "";
	private String listBackgroundColor = "";
	private String listTitleFontColor = "";
	private String listRowSeparatorColor = "";
	/**
	 * Pixel row height from the style; animationLoop divides the list height by it to get the rows
	 * per screen.
	 */
	private int listRowHeight = 0;
	private int listTitleFontSize = 0;
	private String imageFileName = "";
	private String imageURL = "";
	/**
	 * Only "YES", in any case, shows the header image.
	 */
	private String hasImage = "YES";
	/**
	 * Percent of the display width given to the list; values below 1 are treated as fractions and
	 * multiplied by 100.
	 */
	private float menuWidth = 25;
	private String menuAlign = "Left";
	public final static BT_item tmpItem = null;
	private String autoScroll = "No";
	/**
	 * Set in parseScreenData from the "endlessMode" style; when true the adapter reports 9999 rows
	 * and wraps positions onto childItems.
	 */
	private boolean endlessMode;
	private int totalItemsForEndlessLoop = 0;
	/**
	 * Starts true so the first animationLoop call may start a loop; each loop then replaces it
	 * with its own flag.
	 */
	private AtomicBoolean stopAnimation = new AtomicBoolean(true);
	private DownloadHeaderImageWorker downloadHeaderImageWorker;
	private DownloadScreenDataWorker downloadScreenDataWorker;
	private ChildItemAdapter childItemAdapter;
	/**
	 * List width in pixels, from onCreateView; getView scales icon-only rows to it.
	 */
	private int imagewidthtouse = 0;

	/**
	 * Bitmap of the row most recently sized in getView, also handed to each loadImage task.
	 */
	private Bitmap mybitmap;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The base class is called first, since screenData and fragmentName handling below rely on
		// the fragment's shared setup.
		super.onCreateView(inflater, container, savedInstanceState);

		fragmentName = "Cr_vertical_scroller";
		BT_debugger.showIt(fragmentName + ":onCreate");

		childItems = new ArrayList<BT_item>();
		dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");
		saveAsFileName = screenData.getItemId() + "_screenData.txt";
		// With no dataURL, any cached copy is deleted, so onResume, which checks the cache first,
		// falls back to the childItems in the screen's own JSON.
		if(dataURL.length() < 1){
			BT_fileManager.deleteFile(saveAsFileName);
		}

		// Default "clear" means this colour branch below runs unless the style is set to an empty
		// string.
		listBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listRowBackgroundColor", "clear");
		listTitleFontColor = BT_strings.getStyleValueForScreen(screenData, "listTitleFontColor", "");
		listRowSeparatorColor = BT_strings.getStyleValueForScreen(screenData, "listRowSeparatorColor", "");

		ImageView backgroundImageView = (ImageView) getActivity().findViewById(R.id.backgroundImageView);
		BT_viewUtilities.updateBackgroundImageForScreen(backgroundImageView, screenData);
	
		// define some styles based on whether the device is "large"
		if(community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice() == true){
			// The style values must be decimal integers; Integer.parseInt throws on anything else.
			// A font size of 0 leaves the row's own text size untouched.
			listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listRowHeightLargeDevice", "45"), 10);
			listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeLargeDevice", "0"), 10);
			imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
			imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
		}
		else{
			listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listRowHeightSmallDevice", "45"), 10);
			listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeSmallDevice", "0"), 10);
			imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
			imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
		}

		View thisScreensView = inflater.inflate(R.layout.screen_cr_vertical_scroller, container, false);
		myListView = (ListView) thisScreensView.findViewById(R.id.cr_verticalScrollListView);
		// The fragment receives the list's scroll callbacks, though they only log.
		myListView.setOnScrollListener(this);
		myListView.setVerticalScrollBarEnabled(false);
		myListView.setHorizontalScrollBarEnabled(false);

		myListView.setFastScrollEnabled(false);
		myListView.setSmoothScrollbarEnabled(false);


		LinearLayout headerImageContainer = (LinearLayout) thisScreensView.findViewById(R.id.cr_vertScrollHeaderImageContainer);

		// check for menu width styles
		menuWidth = Float.parseFloat(BT_strings.getStyleValueForScreen(screenData, "menuWidth", "25"));
		// On large devices, menuWidthLarge replaces the value read just above.
		if(community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice() == true){
			menuWidth = Float.parseFloat(BT_strings.getStyleValueForScreen(screenData, "menuWidthLarge", "25"));
		}

		// Example: 0.3 becomes 30, so a fraction and a percentage both give 30 percent.
		if(menuWidth < 1){
			menuWidth = menuWidth * 100;
		}
		BT_debugger.showIt(fragmentName + ": menuWidth is:" + menuWidth);
		float menuWidthAsPerc = menuWidth / 100.0F;
		BT_debugger.showIt(fragmentName + ": menuWidth as Percentage:" + menuWidthAsPerc + "%");
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		BT_debugger.showIt(fragmentName + ": display width is:" + display.getWidth());
		// Example: a width of 25 on a 1080-pixel display gives 0.25 × 1080 = 270 pixels.
		int menuWidthToUse = Math.round(menuWidthAsPerc * display.getWidth());
		BT_debugger.showIt(fragmentName + ": using menu width of:" + menuWidthToUse);
		imagewidthtouse = menuWidthToUse;

		menuWidth=40;

		// The list gets the computed pixel width, wraps its content vertically, and sits below the
		// header container.
		RelativeLayout.LayoutParams tableViewLayout = new RelativeLayout.LayoutParams(menuWidthToUse, ViewGroup.LayoutParams.WRAP_CONTENT);
		tableViewLayout.addRule(RelativeLayout.BELOW, headerImageContainer.getId());
		menuAlign = BT_strings.getStyleValueForScreen(screenData, "menuAlign", "Left");
		// Left needs no rule because RelativeLayout places children at the left by default; any
		// unknown value also ends up at the left.
		if(menuAlign.equalsIgnoreCase("left")){
			BT_debugger.showIt(fragmentName + ": left alignment");
		}
		else if(menuAlign.equalsIgnoreCase("center")){
			tableViewLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			BT_debugger.showIt(fragmentName + ": center alignment");
		}
		else if(menuAlign.equalsIgnoreCase("right")){
			tableViewLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			BT_debugger.showIt(fragmentName + ": right alignment");
		}
		else{
			BT_debugger.showIt(fragmentName + ": bad json on menu alignment!  Using left");
		}
		myListView.setLayoutParams(tableViewLayout);
		// The adapter is set before any data arrives; getCount returns 0 until parseScreenData
		// fills childItems.
		childItemAdapter = new ChildItemAdapter();
		myListView.setAdapter(childItemAdapter);
		
		if(listBackgroundColor.length() > 0){
			// The cache colour hint matches the background, so the list does not draw a different
			// colour behind rows while scrolling.
			myListView.setCacheColorHint(BT_color.getColorFromHexString(listBackgroundColor));
			myListView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
		}

		if(listRowSeparatorColor.length() > 0){
			ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
			myListView.setDivider(dividerColor);
			// Divider is one pixel tall, drawn only when a separator colour is styled.
			myListView.setDividerHeight(1);
		}
		
		// The list is never shorter than one row.
		myListView.setMinimumHeight(listRowHeight);
		
		headerImageView = (ImageView) thisScreensView.findViewById(R.id.cr_verticalScrollHeaderImage);
		hasImage = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "hasImage", "YES");
		BT_debugger.showIt("hasImage is:" + hasImage);
		// The header shows only when the view exists and hasImage is YES; otherwise its container
		// and the view are hidden.
		if((headerImageView != null)&&(hasImage.equalsIgnoreCase("YES"))){
			headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The image stays invisible until setHeaderDrawable makes it visible and fades it in.
			headerImageView.setVisibility(View.INVISIBLE);
			// A bundled file name takes priority over a URL; a one-character name or URL is
			// ignored because of the > 1 tests.
			if(imageFileName.length() > 1){
				// image exists in resources folder
				BT_debugger.showIt(fragmentName + ": header image exists in resources folder: \"" + imageFileName + "\"");
				myHeaderImageDrawable = BT_fileManager.getDrawableByName(imageFileName);
				if(myHeaderImageDrawable != null){
					setHeaderDrawable(myHeaderImageDrawable);
				}

			}
			else if(imageURL.length() > 1){
				// The same cache name is passed to the worker, so a later visit finds the
				// downloaded file in the cache.
				String cachedFileName = BT_strings.getSaveAsFileNameFromURL(imageURL);
				BT_debugger.showIt(fragmentName + ": checking cache for header image: \"" +cachedFileName+ "\"");
				if(BT_fileManager.doesCachedFileExist(cachedFileName) == true){
					BT_debugger.showIt(fragmentName + ": header image exists in the cache: \"" + cachedFileName + "\"");
					myHeaderImageDrawable = BT_fileManager.getDrawableFromCache(cachedFileName);
					if(myHeaderImageDrawable != null){
						setHeaderDrawable(myHeaderImageDrawable);
					}
				}
				else{
					BT_debugger.showIt(fragmentName + ": header image does not exist in the cache, downloading from: \"" + imageURL + "\" then saving as: " + cachedFileName+"\"");

					// The download runs on its own thread; its result reaches the view through
					// downloadHeaderImageHandler.
					downloadHeaderImageWorker = new DownloadHeaderImageWorker();
					downloadHeaderImageWorker.setDownloadURL(imageURL);
					downloadHeaderImageWorker.setSaveAsFileName(cachedFileName);
					downloadHeaderImageWorker.setThreadRunning(true);
					downloadHeaderImageWorker.start();
				}
			}
		}
		else{
			headerImageContainer.setVisibility(View.GONE);
			headerImageView.setVisibility(View.GONE);
		}

		// The tap acts only when the screen names a target id or nickname; headerOnClick then
		// resolves that target.
		headerImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				String loadScreenWithItemId = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "headerScreenIDToLoad", "");
				String loadScreenWithNickname = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "headerScreenNicknameToLoad", "");
				if((loadScreenWithItemId.length() > 0 ) || (loadScreenWithNickname.length() > 0)){
					headerOnClick(headerImageView);
				}
			}
		});
		
		didCreate = true;
		return thisScreensView;
	}


	@Override
	public void onStart(){
		BT_debugger.showIt(fragmentName + ":onStart");
		super.onStart();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		BT_debugger.showIt(fragmentName + ":onResume");
		if(childItemAdapter == null){
			childItemAdapter = new ChildItemAdapter();
		}

		// Data is loaded when it never loaded or the list is empty. The sources are tried in
		// order: cached file, then download, then the screen's own JSON.
		if(((didLoadData == false)||(childItems.size() < 1))&&(saveAsFileName.length() > 1)){
			// if the data is cached
			if(BT_fileManager.doesCachedFileExist(saveAsFileName) == true){
				BT_debugger.showIt(fragmentName + ":onStart using cached screen data");
				String parseData = BT_fileManager.readTextFileFromCache(saveAsFileName);
				parseScreenData(parseData);
			}
			// if the data isn't cached and there is a dataURL
			else if(dataURL.length() > 1){
				BT_debugger.showIt(fragmentName + ":onStart downloading screen data from URL");
				// The data is not parsed here; the worker's message later leads to
				// parseScreenData.
				this.refreshScreenData();
			}
			// there is no data in the cache and no dataURL
			else{
				BT_debugger.showIt(fragmentName + ":onStart using data from app's configuration file");
				// An empty string tells parseScreenData to read childItems from the screen's own
				// JSON object.
				parseScreenData("");
			}
		}

		// After returning to this screen, the list scrolls back to the row tapped earlier.
		if((didCreate == true)&&(didLoadData == true)&&(selectedIndex > -1)&&(myListView != null)&&(myListView.getAdapter().getCount() >= selectedIndex)){
			myListView.requestFocusFromTouch();
			myListView.setSelection(selectedIndex);
		}
		
		BT_debugger.showIt(fragmentName + ": checking autoScroll property");
		// Read on every resume; parseScreenData reads this field too, to start scrolling when rows
		// arrive later.
		autoScroll = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "autoScroll", "No");
		BT_debugger.showIt(fragmentName + ": autoScroll set to:" + autoScroll);
		
		int lastItemIndex = childItems.size() - 1;
		if(endlessMode == true){
		}

		// animationLoop returns early if a loop from this visit is already running.
		if((autoScroll.equalsIgnoreCase("Yes"))&&(myListView != null)&&(childItems.size() > 0)){
			BT_debugger.showIt(fragmentName + ": calling autoScroll method");
			animationLoop();
		}
		
		BT_debugger.showIt(fragmentName + ": childItems.size() = " + childItems.size());

	}


	@Override
	public void onPause(){
		super.onPause();
		BT_debugger.showIt(fragmentName + ":onPause");
		// Stops the running loop's thread and any steps it already posted, since both check this
		// same flag object.
		stopAnimation.set(true);
	}


	@Override
	public void onStop(){
		super.onStop();
		BT_debugger.showIt(fragmentName + ":onStop");
		
		// if image thread exists, tell it's loop to stop
		if(downloadHeaderImageWorker != null){
			// Clears the running flag of each worker that was started.
			downloadHeaderImageWorker.setThreadRunning(false);
		}
		
		// if screen data thread exists, tell it's loop to stop
		if(downloadScreenDataWorker != null){
			downloadScreenDataWorker.setThreadRunning(false);
		}

	}
	

	@Override
	public void onDestroy(){
		super.onDestroy();
		BT_debugger.showIt(fragmentName + ":onDestroy");
	}

	/**
	 * Starts one background thread that, every animationDuration milliseconds, scrolls the list on
	 * by about one screenful of rows.
	 */
	public void animationLoop(){
		BT_debugger.showIt(fragmentName + ": animationLoop");
		// One loop a visit: each loop has its own stop flag, which onPause sets.
		if(stopAnimation.get() == false) return;
		// Each loop keeps a new flag, so a thread from an earlier visit keeps its own flag,
		// already set true by onPause, and stays stopped.
		final AtomicBoolean stop = stopAnimation = new AtomicBoolean(false);
		// animationLoop is called on the main thread (onResume, parseScreenData), so this handler
		// is bound to it and the posted steps may touch the list view.
		final Handler mHandler = new Handler();
		// Duration in milliseconds, default 1000; the value must be a decimal integer.
		final int animationDuration = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "animationDuration", "1000"), 10);
	
		new Thread(new Runnable(){
		    @Override
		    public void run() {
		        // Runs until the visit that started it ends (onPause). Each pass sleeps animationDuration
		        // milliseconds (default 1000) and then posts one scroll step to mHandler.
		        while(stop.get() == false){
		            try {
		                Thread.sleep(animationDuration);  // this is in a background thread so it doesn't matter
		                mHandler.post(new Runnable(){
		                    @Override
		                    public void run() {
								// Checked again on the main thread, so steps posted just before
								// onPause do not scroll.
								if(stop.get() == false){
									BT_debugger.showIt(fragmentName + ": moving selection");
									int tableViewHeight = myListView.getHeight();
									// Integer division happens before Math.round. Example: a
									// height of 470 with 45-pixel rows gives 10 rows.
									int numRowsOnScreen = Math.round(tableViewHeight / listRowHeight);
									BT_debugger.showIt(fragmentName + ": numRowsOnScreen = "+numRowsOnScreen);
									int theSelection = myListView.getFirstVisiblePosition();
									int maxPosition = childItems.size();
									if(endlessMode == true){
										maxPosition = 9998;
									}
									// Example: with 20 items, the first visible row 3 and 10 rows
									// per screen, 13 < 20, so it scrolls to 14; once the first
									// visible row reaches 10, scrolling stops. In endless mode the
									// limit is 9998, one below the adapter's 9999.
									if(theSelection + numRowsOnScreen < maxPosition){
										myListView.smoothScrollToPosition(theSelection + numRowsOnScreen + 1);
									}
								}
		                    }
		                });
		            } catch (Exception e) {
		            	//allow to retry
		            }
		        }
		    }
		}).start();
	}


	@SuppressLint("HandlerLeak")
	Handler downloadScreenDataHandler = new Handler(){
		@Override
        public void handleMessage(Message msg){
			// getActivity is null after the fragment is detached, and getString and views would
			// then be unusable.
			if (getActivity() == null) return; // the screen was closed while its data loaded
			if(JSONData.length() < 1){
				hideProgress();
				showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
			}
			else{
				parseScreenData(JSONData);
			}
		}
    };


	@SuppressLint("HandlerLeak")
	Handler downloadHeaderImageHandler = new Handler(){
		@Override
        public void handleMessage(Message msg){
			if(myHeaderImageDrawable == null){
				BT_debugger.showIt(fragmentName + ":downloadHeaderImageHandler myHeaderDrawable is null");
			}
			else{
				setHeaderDrawable(myHeaderImageDrawable);
			}
		}
    };


	/**
	 * Resolves the header's target screen: "none" does nothing, then an id is tried, then a
	 * nickname, then an inline loadScreenObject. If no target is found, an alert is shown.
	 */
	public void headerOnClick(View view){
		JSONObject obj = screenData.getJsonObject();

		BT_debugger.showIt("header image clicked");
		String loadScreenWithItemId = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "headerScreenIDToLoad", "");
		String loadScreenWithNickname = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "headerScreenNicknameToLoad", "");
		if(loadScreenWithItemId.equalsIgnoreCase("none")){
			return;
		}
		BT_item tapScreenLoadObject = null;
		// An id must be longer than one character to be used; shorter ids fall through to the
		// nickname.
		if((loadScreenWithItemId.length() > 1)&&(loadScreenWithItemId.equalsIgnoreCase("none")==false)){
			BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\"");
			tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
		}
		else if(loadScreenWithNickname.length() > 1){
			BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\"");
			tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
		}
		else{
			// The JSONObject getters throw when a key has the wrong type; the catch leaves the
			// target null, which leads to the alert.
			try{
				if(obj.has("loadScreenObject")){
					BT_debugger.showIt(fragmentName + ":handleItemTap button loads screen object configured with JSON object.");
					JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject");
					tapScreenLoadObject = new BT_item();
					if(tmpLoadScreen.has("itemId")){tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId"));}
					if(tmpLoadScreen.has("itemNickname")){tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname"));}
					if(tmpLoadScreen.has("itemType")){tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));}
					// The whole nested object becomes the new item's JSON, so the loaded screen
					// sees every field configured there.
					if(obj.has("loadScreenObject")){tapScreenLoadObject.setJsonObject(tmpLoadScreen);}
				}
			}
			catch(Exception e){
				BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
			}
		}
		if(tapScreenLoadObject != null){
			// This screen's own item is passed as the source of the navigation.
			loadScreenObject(screenData, tapScreenLoadObject);
		}
		else{
			BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
			showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
		BT_debugger.showIt(fragmentName + ":onScrollStateChanged");
		if (scrollState != SCROLL_STATE_FLING) {
			BT_debugger.showIt(fragmentName + ":onScrollStateChanged NOT flinging");
		}
		else{
			BT_debugger.showIt(fragmentName + ":onScrollStateChanged IS flinging");
		}
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){

	}

	
	/**
	 * An empty string reads childItems from the screen's JSON; any other string is parsed as a
	 * JSON object. The list is rebuilt, and the click handler and adapter are installed even when
	 * parsing fails.
	 */
	public void parseScreenData(String theJSONString){
		BT_debugger.showIt(fragmentName + ":parseScreenData " + theJSONString);
		try{
			// Cleared first, so reloading replaces the items instead of adding to them.
			childItems.clear();
			JSONArray items = null;
			if(theJSONString.length() < 1){
				if(screenData.getJsonObject().has("childItems")){
					items = screenData.getJsonObject().getJSONArray("childItems");
				}
			}
			else{
				JSONObject raw = new JSONObject(theJSONString);
				if(raw.has("childItems")){
					items = raw.getJSONArray("childItems");
				}
	
			}
			// endlessMode is read here, so the adapter count follows the current style whenever
			// data is parsed.
			if(BT_strings.getStyleValueForScreen(screenData, "endlessMode", "Off").equalsIgnoreCase("on")){
				endlessMode = true;
			}
			else{
				endlessMode = false;
			}

			if(items != null){
				for(int i = 0; i < items.length(); i++){
					JSONObject tmpJson = items.getJSONObject(i);
					BT_item tmpItem = new BT_item();
					if(tmpJson.has("itemId")){tmpItem.setItemId(tmpJson.getString("itemId"));}
					if(tmpJson.has("itemType")){tmpItem.setItemType(tmpJson.getString("itemType"));}
					tmpItem.setJsonObject(tmpJson);
					// An item without "platform" makes getString throw. That ends the loop in the
					// outer catch: earlier items stay in the list and didLoadData stays false.
					if((tmpJson.getString("platform").equalsIgnoreCase("Android"))||(tmpJson.getString("platform").equalsIgnoreCase("Both"))){
						childItems.add(tmpItem);
					}
				}
				// Set even when the filter kept no item; onResume then parses again because the
				// list is empty.
				didLoadData = true;
			}
			else{
				BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
			}
		}
		catch(Exception e){
			BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
		}

		// The handler reads the childItems field when a row is tapped, so it always sees the
		// latest parsed list.
		AdapterView.OnItemClickListener listItemClickHandler = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id){
				selectedIndex = position;
				// in endless mode the list repeats, so wrap the position onto the child items
				BT_item tappedItem = childItems.get(position % childItems.size());
				
				// Example: with 4 items in endless mode, position 9 maps to item 9 % 4 = 1.
				String loadScreenWithItemId = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithItemId", "");
				String loadScreenWithNickname = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithNickname", "");
				if(loadScreenWithItemId.equalsIgnoreCase("none")){
					return;
				}
				BT_item tapScreenLoadObject = null;
				if((loadScreenWithItemId.length() > 1)&&(loadScreenWithItemId.equalsIgnoreCase("none")==false)){
					BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\"");
					tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
				}
				else if(loadScreenWithNickname.length() > 1){
					BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\"");
					tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
				}
				else{
					try{
						JSONObject obj = tappedItem.getJsonObject();
						if(obj.has("loadScreenObject")){
							BT_debugger.showIt(fragmentName + ":handleItemTap button loads screen object configured with JSON object.");
							JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject");
							tapScreenLoadObject = new BT_item();
							if(tmpLoadScreen.has("itemId")){tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId"));}
							if(tmpLoadScreen.has("itemNickname")){tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname"));}
							if(tmpLoadScreen.has("itemType")){tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));}
							if(obj.has("loadScreenObject")){tapScreenLoadObject.setJsonObject(tmpLoadScreen);}
						}
					}
					catch(Exception e){
						BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
					}
				}
				if(tapScreenLoadObject != null){
					// The tapped item is passed as the source, unlike the header, which passes
					// screenData.
					loadScreenObject(tappedItem, tapScreenLoadObject);
				}
				else{
					BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
					showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
				}
			
			}
		};
		myListView.setOnItemClickListener(listItemClickHandler);
		// Setting the adapter again makes the list re-read getCount, which changes from 0 or to
		// 9999 once data is in.
		myListView.setAdapter(childItemAdapter);
		myListView.invalidate();
		BT_debugger.showIt("ending parse screen data, going on to set header drawable");
		// Also runs after cache or config loads, where no progress was shown.
		hideProgress();
		// rows that arrive while the screen shows start its auto-scroll
		if(isResumed() && autoScroll.equalsIgnoreCase("Yes") && childItems.size() > 0){
			animationLoop();
		}
	}


	/**
	 * Serves rows from childItems and maps positions past the end back onto the items, which
	 * endless mode needs.
	 */
	private class ChildItemAdapter extends BaseAdapter{

		TextView titleView = null;
		ImageView iconView = null;
		
		@Override
		public int getCount(){
			if(childItems.size() == 0){
				return 0;
			}
			else if(endlessMode == true){
				return 9999;
			}
			else{
				return childItems.size();
			}
		}


		@Override
		public Object getItem(int position){
			double theFraction = (double)position / childItems.size();
			double thePositionAsDouble = ((double)position/childItems.size() - Math.floor(theFraction)) * childItems.size();
			int actualPosition = (int) Math.round(thePositionAsDouble);
			return childItems.get(actualPosition);
		}


		@Override
		public long getItemId(int position){
			double theFraction = (double)position / childItems.size();
			double thePositionAsDouble = ((double)position/childItems.size() - Math.floor(theFraction)) * childItems.size();
			int actualPosition = (int) Math.round(thePositionAsDouble);
			return childItems.get(actualPosition).getItemIndex();
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent ){
			View rowView = null;
		
			if(getActivity() != null){

				BT_debugger.showIt(fragmentName + ": position = " + position);
				
				// Positions inside the list are used as they are; only larger ones are wrapped.
				int actualPosition = position;
				
				// in endless mode, map the position back onto the child items
				if((childItems.size() > 0 )&&(position > childItems.size() - 1)){

					// Example: size 4, position 10 gives 2.5, remainder 0.5, and 0.5 × 4 = 2, so
					// item 2. Position 8 gives remainder 0, so item 0.
					float theFraction = (float)position / childItems.size();
			    	BT_debugger.showIt(fragmentName + ": theFraction = " + (float)position + " / " + (float)childItems.size() + " = " + theFraction);

					float theRemainder = theFraction - (float)Math.floor(theFraction);
			    	BT_debugger.showIt(fragmentName + ": theRemainder = " + theFraction + " / " + ((float)Math.floor(theFraction)) + " = "  + theRemainder);

			    	float thePositionAsFloat = theRemainder * childItems.size();
					if(theRemainder == 0){
				    	thePositionAsFloat = 0;
					}
			    	BT_debugger.showIt(fragmentName + ": thePositionAsFloat = " + theRemainder + "  * " + childItems.size());

			    	actualPosition = Math.round(thePositionAsFloat);
					BT_debugger.showIt(fragmentName + ": " + thePositionAsFloat + " rounded = " + actualPosition);
					if(actualPosition < 0){
						actualPosition = 0;
					}
				}
				
				BT_item tmpItem = childItems.get(actualPosition);
				String titleText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", "");
				String descriptionText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "descriptionText", "");

				if(rowView == null){
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The title and icon views are kept in adapter fields and styled below.
					rowView = inflater.inflate(R.layout.cr_row_vertical_scroll, parent, false);
					titleView = (TextView) rowView.findViewById(R.id.crVertScrollLabel);
					iconView = (ImageView) rowView.findViewById(R.id.crVertScrollIcon);
				}

				// The tag holds the wrapped item, not the raw position.
				rowView.setTag(tmpItem);
				if(listBackgroundColor.length() > 0){
					rowView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
				}
				if(listTitleFontColor.length() > 0){
					titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
				}
				if(listTitleFontSize > 0){
					titleView.setTextSize(listTitleFontSize);
				}
				
				titleView.setText(titleText);
			
				Drawable icon = null;
				BitmapDrawable iconAsBitmapDrawable = null;
			
				String tmpIconName = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "iconName", "");
				String tmpIconURL = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "iconURL", "");
			
				// A bundled icon name wins over a URL. A URL is served from the cache if present;
				// otherwise loadImage downloads it, and get() waits for the result before the row
				// is built.
				if(tmpIconName.length() > 0){
					iconAsBitmapDrawable = new BitmapDrawable(getResources(), getBitmapByName(tmpIconName));
				}
				else if(tmpIconURL.length() > 0){
					String tmpCachedFileName = BT_strings.getSaveAsFileNameFromURL(tmpIconURL);
					if(BT_fileManager.doesCachedFileExist(tmpCachedFileName) == true){
						Bitmap cachedImg = BT_fileManager.getBitmapFromCache(tmpCachedFileName);
						iconAsBitmapDrawable = new BitmapDrawable(getResources(), cachedImg);
					}
					else{
						loadImage myloadimage = new loadImage(mybitmap, tmpIconURL);
						myloadimage.execute();
						Bitmap b = null;
						try {
							b = myloadimage.get();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
						if (b != null) {
							iconAsBitmapDrawable = new BitmapDrawable(getResources(), b);
						}
					}
				}
			
				// The sizing below reads this row's own bitmap, whichever way it was loaded.
				mybitmap = iconAsBitmapDrawable == null ? null : iconAsBitmapDrawable.getBitmap();
				int imageHeight = 0;
				int outWidth;
				int outHeight = 0;
				// Only rows with an image and no title are resized; icon is set only there, so
				// rows with a title get a null drawable.
				if((iconAsBitmapDrawable != null)&&(titleText.length() <= 0)){
					BT_debugger.showIt("this is imagewidthtouse : "+imagewidthtouse);
					BT_debugger.showIt ("this is the image height "+imageHeight);
					BT_debugger.showIt("this is my bitmap"+mybitmap);
					if(mybitmap != null) {

						int inHeight = mybitmap.getHeight();
						int inWidth = mybitmap.getWidth();
						BT_debugger.showIt("this is the inHeight: "+inHeight);
						BT_debugger.showIt("and this is the inWidth"+inWidth);
						outWidth = imagewidthtouse;
						BT_debugger.showIt("this is the outwidth: " + outWidth + ", and this is the outHeight: " + outHeight);
						BT_debugger.showIt("about to calculate out height");
						// Keeps the bitmap's aspect ratio at the list width. Example: width 270
						// and a 400×200 bitmap give 270 × 200 / 400 = 135.
						outHeight = (imagewidthtouse * inHeight) / inWidth;
						BT_debugger.showIt("this is the out height : " + outHeight);

						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

						int densityDpi = getActivity().getApplicationContext().getResources().getDisplayMetrics().densityDpi;
						BT_debugger.showIt("this is the densityDpi : " + densityDpi);

						// Both sides are halved; the example becomes 135×67, and the row height
						// becomes 67 + 10 = 77.
						outHeight = outHeight / 2;
						outWidth = outWidth / 2;
						BT_debugger.showIt("this is the outwidth: " + outWidth + ", and this is the outHeight: " + outHeight);

						icon = resize(iconAsBitmapDrawable, outWidth, outHeight);

						AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,outHeight+10);
						rowView.setLayoutParams(params);
					}
				}
				if(iconView != null){
					iconView.setImageDrawable(icon);
				}
				// The returned row is the newly built view.
				convertView = rowView;
			}
			return convertView; 
		}
	}
	
	/**
	 * Must run on the main thread, as it changes views; it is called from onCreateView and from
	 * downloadHeaderImageHandler. The image fades in over 1500 ms.
	 */
	public void setHeaderDrawable(Drawable image){
		BT_debugger.showIt(fragmentName + ":setHeaderDrawble");
		headerImageView.setVisibility(View.VISIBLE);

		try{
			headerImageView.setImageDrawable(image);
			headerImageView.invalidate();
		}
		catch(Exception ex){
			BT_debugger.showIt(fragmentName + ":setHeaderDrawble EXCEPTION " + ex.toString());
		}
		Animation fadeAnimation = new AlphaAnimation(0,1);
		fadeAnimation.setDuration(1500);
		headerImageView.startAnimation(fadeAnimation);
	}


	/**
	 * Shows progress and starts the data worker; downloadScreenDataHandler later parses the result
	 * or shows an error, and both paths hide progress.
	 */
	public void refreshScreenData(){
		BT_debugger.showIt(fragmentName + ":refreshScreenData");
		showProgress(null, null);
		
		if(dataURL.length() > 1){
			downloadScreenDataWorker = new DownloadScreenDataWorker();
			downloadScreenDataWorker.setDownloadURL(dataURL);
			downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
			downloadScreenDataWorker.setThreadRunning(true);
			downloadScreenDataWorker.start();
		}
		else{
			BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
		}
	}

    /**
     * Passing false for the filter scales without bilinear filtering; createScaledBitmap throws
     * when a width or height is zero or less.
     */
    public Drawable resize(BitmapDrawable image, int theWidth, int theHeight) {

        BT_debugger.showIt(fragmentName + ": method resize called");

        Bitmap bitmapOrig = Bitmap.createScaledBitmap(image.getBitmap(), theWidth, theHeight, false);
        Drawable result = new BitmapDrawable(getResources(), bitmapOrig);

        return result;

    }
	
	/**
	 * Looks up a drawable resource by the file name without its extension, because resource names
	 * carry none; any exception yields null.
	 */
	public Bitmap getBitmapByName(String fileName){
		Bitmap b;
		try {
			String useResName = BT_strings.removeExtension(fileName);
			int resId = community2go_appDelegate.getApplication().getResources().getIdentifier(useResName, "drawable", community2go_appDelegate.getApplication().getPackageName());
			b = BitmapFactory.decodeResource(getResources(), resId);

		} catch (Exception e) {
			BT_debugger.showIt(fragmentName + ":getDrawableFromResourcesByName An exception occurred trying to get the drawable named: " + fileName);
			b = null;
		}
		return b;
	}

	/**
	 * Downloads one icon bitmap from the URL given to the constructor, showing a modal
	 * "Downloading..." dialog until it finishes.
	 */
	private class loadImage extends AsyncTask<String, Void, Bitmap> {
		ProgressDialog progressDialog;
		Bitmap mybitmap;
		String myurlparam;

		private loadImage(Bitmap bitmap, String url) {
			super();
			this.mybitmap = bitmap;
			this.myurlparam=url;
		}

		@Override
		protected Bitmap doInBackground(String... params){
			URL myurl = null;
			try {
				myurl = new URL(myurlparam);
			} catch (MalformedURLException e1) {
				BT_debugger.showIt("malformed url exception");
				e1.printStackTrace();
			}
			Bitmap bmp = null;
			try {
				bmp = BitmapFactory.decodeStream((InputStream)myurl.getContent());
			} catch (IOException e) {
				BT_debugger.showIt("decode stream exception");
				e.printStackTrace();
			}

			return bmp;
		}

		@Override
		protected void onPreExecute() {
			progressDialog= new ProgressDialog(getActivity());
			progressDialog.setMessage("Downloading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Void... values) { }

		@Override
		protected void onPostExecute(Bitmap btmp) {
			BT_debugger.showIt("done executing the download async");
			// The dialog created in onPreExecute is closed when the task completes.
			progressDialog.cancel();
		}
	}

	/**
	 * Downloads the header image off the main thread and signals downloadHeaderImageHandler when
	 * done.
	 */
	public class DownloadHeaderImageWorker extends Thread{
		boolean threadRunning = false;
	    String downloadURL = "";
	    String saveAsFileName = "";

	    void setThreadRunning(boolean bolRunning){
	    	threadRunning = bolRunning;
	    }
	    
	    void setDownloadURL(String theURL){
	    	downloadURL = theURL;
	    }
	    
	    void setSaveAsFileName(String theFileName){
	    	saveAsFileName = theFileName;
	    }
	    
		@Override
		public void run(){
			// This screen is registered as the current screen before variables are merged into the
			// URL.
			community2go_appDelegate.rootApp.setCurrentScreenData(screenData);

			// The URL comes from the fragment's imageURL field.
			String useURL = BT_strings.mergeBTVariablesInString(imageURL);
			
			BT_debugger.showIt(fragmentName +": downloading image from " + useURL);
				
			BT_downloader objDownloader = new BT_downloader(useURL);
			objDownloader.setSaveAsFileName(saveAsFileName);
			// The drawable is stored in the shared field before the message is sent, so the
			// handler reads the finished result.
			myHeaderImageDrawable = objDownloader.downloadDrawable();
			setThreadRunning(false);
			downloadHeaderImageHandler.sendMessage(downloadHeaderImageHandler.obtainMessage());
		}
	}

	/**
	 * Downloads the screen's JSON text off the main thread and signals downloadScreenDataHandler
	 * when done.
	 */
	public class DownloadScreenDataWorker extends Thread{
		boolean threadRunning = false;
	    String downloadURL = "";
	    String saveAsFileName = "";

	    void setThreadRunning(boolean bolRunning){
	    	threadRunning = bolRunning;
	    }
	    
	    void setDownloadURL(String theURL){
	    	downloadURL = theURL;
	    }
	    
	    void setSaveAsFileName(String theFileName){
	    	saveAsFileName = theFileName;
	    }
	    
		@Override
		public void run(){
			community2go_appDelegate.rootApp.setCurrentScreenData(screenData);

			// Variables are merged into the fragment's dataURL before the download.
			String useURL = BT_strings.mergeBTVariablesInString(dataURL);
			
			BT_debugger.showIt(fragmentName +": downloading screen data from " + useURL);
				
			BT_downloader objDownloader = new BT_downloader(useURL);
			objDownloader.setSaveAsFileName(saveAsFileName);
			// JSONData is set before the message is sent; an empty result makes the handler show
			// the download error.
			JSONData = objDownloader.downloadTextData();
			setThreadRunning(false);
			downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
		}
	}

}
