/*
 * Shows a styled list of child items for one screen, with an optional header image above it.
 * onCreateView reads colours, font sizes and row layout values from the screen's JSON, choosing
 * the large-device or small-device keys. It turns positive layout values into pixels, attaches an
 * adapter over the shared childItems list, and starts the header image from resources, from the
 * cache, or from a background download. onStart then fills childItems from a cached text file, a
 * download from dataURL, or the screen's own "childItems" array, in that order of preference,
 * through parseScreenData. Worker threads write the shared fields JSONData and
 * myHeaderImageDrawable and then post to a Handler, which updates the views. Tapping a row builds
 * a JSON description of a detail screen and passes it to loadScreenObject.
 */
package com.elvotra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * This is the controller for screens using itemType BTA_screen_blogPro.<br>
 */
public class BTA_screen_blogPro extends BT_fragment implements AbsListView.OnScrollListener {
	/**
	 * Set to true as the last step of onCreateView. onResume restores the list position only after
	 * this and didLoadData are both true.
	 */
	private boolean didCreate = false;
	/**
	 * Set only when parseScreenData finds a "childItems" array, even if the platform filter keeps
	 * none of its entries.
	 */
	private boolean didLoadData = false;
	/**
	 * Shared between threads: the header download thread writes it, and downloadHeaderImageHandler
	 * reads it once the worker posts its message.
	 */
	private Drawable myHeaderImageDrawable = null;
	/**
	 * Written by DownloadScreenDataWorker on its own thread and read by downloadScreenDataHandler.
	 * An empty string is treated as a failed download.
	 */
	private String JSONData = "";
	/**
	 * Created in onCreateView and refilled in place by parseScreenData. ChildItemAdapter and the
	 * row click listener both index into this same list.
	 */
	private ArrayList<BT_item> childItems = null;
	private ChildItemAdapter childItemAdapter;
	private DownloadHeaderImageWorker downloadHeaderImageWorker;
	private DownloadScreenDataWorker downloadScreenDataWorker;
	private ListView myListView = null;
	private ImageView headerImageView = null;
	/**
	 * Stays -1 until a row is tapped. onResume uses it to scroll back to that row when the screen
	 * returns.
	 */
	private int selectedIndex = -1;
	/**
	 * Cache file name for this screen's data, built as the item id plus "_screenData.txt" in
	 * onCreateView.
	 */
	private String saveAsFileName = "";
	private String dataURL = "";
	private String listBackgroundColor = "";
	private String listTitleFontColor = "";
	private String listDescriptionFontColor = "";
	private String listRowSeparatorColor = "";
	private String cellBackground = "";
	/**
	 * Minimum row height, applied in getView without the pixel conversion that the layout values
	 * below receive.
	 */
	private int listRowHeight = 0;
	private int listTitleFontSize = 0;
	private int listDescriptionFontSize = 0;
	private String imageFileName = "";
	private String imageURL = "";
	/**
	 * The title, description, cell background (CBG) and icon layout values that follow are read as
	 * integers from the screen JSON and default to 0. Positive values are converted to pixels in
	 * onCreateView. A value of 0 means "not configured", and every use in getView is guarded by a
	 * > 0 check.
	 */
	private int listTitleLeft = 0;
	private int listTitleTop = 0;
	private int listTitleHeight = 0;
	private int listTitleWidth = 0;
	private int listTitleNOL = 0;
	private int listDescriptionLeft = 0;
	private int listDescriptionTop = 0;
	private int listDescriptionHeight = 0;
	private int listDescriptionWidth = 0;
	private int listDescriptionNOL = 0;
	private int listCBGLeft = 0;
	private int listCBGTop = 0;
	private int listCBGHeight = 0;
	private int listCBGWidth = 0;
	private int listIconLeft = 0;
	private int listIconTop = 0;
	private int listIconHeight = 0;
	private int listIconWidth = 0;
	
	/**
	 * Called to have the fragment instantiate its user interface view.<br>
	 * <br>
	 * This is optional, and non-graphical fragments can return null (which is the default implementation). This will be called between onCreate(Bundle) and onActivityCreated(Bundle).<br>
	 * <br>
	 * If you return a View from here, you will later be called in onDestroyView() when the view is being released.<br>
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType() + "\" itemNickname: \"" + screenData.getItemNickname() + "\"");
		
		//inflate the view for this screen
		View thisScreensView = inflater.inflate(R.layout.bta_screen_blogpro, container, false);

		// Must exist before onStart runs, because parseScreenData calls clear() on it and the
		// adapter reads its size.
		childItems = new ArrayList<BT_item>();

		// With no dataURL, any earlier cached data file for this screen is deleted. Without that
		// step, onStart would prefer stale downloaded data over the "childItems" in the app's
		// configuration.
		this.dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");
		this.saveAsFileName = screenData.getItemId() + "_screenData.txt";
		if (this.dataURL.length() < 1) {
			BT_fileManager.deleteFile(this.saveAsFileName);
		}
		
		//these are default styles that can change when the style is applied
		this.listBackgroundColor = BT_strings.getStyleValueForScreen(this.screenData, "listRowBackgroundColor", "clear");
		this.listTitleFontColor = BT_strings.getStyleValueForScreen(this.screenData, "listTitleFontColor", "#999999");
		this.listDescriptionFontColor = BT_strings.getStyleValueForScreen(this.screenData, "listDescriptionFontColor", "#999999");
		this.listRowSeparatorColor = BT_strings.getStyleValueForScreen(this.screenData, "listRowSeparatorColor", "#999999");
		BT_debugger.showIt("this is row separator colour after assigning: "+this.listRowSeparatorColor);
		// Every Integer.parseInt below throws NumberFormatException if the configured value is not
		// a plain integer, for example "45px". That exception would escape from onCreateView.
		if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
			this.listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listRowHeightLargeDevice", "45"));
			this.listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listTitleFontSizeLargeDevice", "22"));
			this.listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listDescriptionFontSizeLargeDevice", "18"));
			this.imageFileName = BT_strings.getStyleValueForScreen(this.screenData, "headerImageNameLargeDevice", "");
			this.imageURL = BT_strings.getStyleValueForScreen(this.screenData, "headerImageURLLargeDevice", "");
			
			// Layout values for large devices. The defaults of "0" leave a field unset, so the
			// conversion below and the checks in getView both skip it.
			this.listTitleLeft = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleLeftLargeDevice", "0"));
			this.listTitleTop = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleTopLargeDevice", "0"));
			this.listTitleHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleHeightLargeDevice", "0"));
			this.listTitleWidth = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleWidthLargeDevice", "0"));
			this.listTitleNOL = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleNOLLargeDevice", "0"));
			
			this.listDescriptionLeft = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listDescriptionLeftLargeDevice", "0"));
			this.listDescriptionTop = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listDescriptionTopLargeDevice", "0"));
			this.listDescriptionHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listDescriptionHeightLargeDevice", "0"));
			this.listDescriptionWidth = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listDescriptionWidthLargeDevice", "0"));
			this.listDescriptionNOL = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listDescriptionNOLLargeDevice", "0"));
			
			this.cellBackground = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "cellBackgroundLargeDevice", "");
			
			this.listCBGLeft = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listCBGLeftLargeDevice", "0"));
			this.listCBGTop = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listCBGTopLargeDevice", "0"));
			this.listCBGHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listCBGHeightLargeDevice", "0"));
			this.listCBGWidth = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listCBGWidthLargeDevice", "0"));
			
			this.listIconLeft = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listIconLeftLargeDevice", "0"));
			this.listIconTop = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listIconTopLargeDevice", "0"));
			this.listIconHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listIconHeightLargeDevice", "0"));
			this.listIconWidth = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listIconWidthLargeDevice", "0"));
			
		} else {
			// Same keys with the SmallDevice suffix. Defaults match the large-device branch: row
			// height 45, title font 22, description font 18.
			this.listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listRowHeightSmallDevice", "45"));
			this.listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listTitleFontSizeSmallDevice", "22"));
			this.listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listDescriptionFontSizeSmallDevice", "18"));
			this.imageFileName = BT_strings.getStyleValueForScreen(this.screenData, "headerImageNameSmallDevice", "");
			this.imageURL = BT_strings.getStyleValueForScreen(this.screenData, "headerImageURLSmallDevice", "");
			
			this.listTitleLeft = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleLeftSmallDevice", "0"));
			this.listTitleTop = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleTopSmallDevice", "0"));
			this.listTitleHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleHeightSmallDevice", "0"));
			this.listTitleWidth = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleWidthSmallDevice", "0"));
			this.listTitleNOL = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listTitleNOLSmallDevice", "0"));
			
			this.listDescriptionLeft = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listDescriptionLeftSmallDevice", "0"));
			this.listDescriptionTop = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listDescriptionTopSmallDevice", "0"));
			this.listDescriptionHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listDescriptionHeightSmallDevice", "0"));
			this.listDescriptionWidth = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listDescriptionWidthSmallDevice", "0"));
			this.listDescriptionNOL = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listDescriptionNOLSmallDevice", "0"));
			
			this.cellBackground = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "cellBackgroundSmallDevice", "");
			
			this.listCBGLeft = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listCBGLeftSmallDevice", "0"));
			this.listCBGTop = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listCBGTopSmallDevice", "0"));
			this.listCBGHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listCBGHeightSmallDevice", "0"));
			this.listCBGWidth = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listCBGWidthSmallDevice", "0"));
			
			this.listIconLeft = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listIconLeftSmallDevice", "0"));
			this.listIconTop = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listIconTopSmallDevice", "0"));
			this.listIconHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listIconHeightSmallDevice", "0"));
			this.listIconWidth = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "listIconWidthSmallDevice", "0"));
			
		}
		// The views above and below the list use the row separator colour, so the list has
		// matching borders at both ends.
		View firstDivider = thisScreensView.findViewById(R.id.listViewStart);
		firstDivider.setBackgroundColor(BT_color.getColorFromHexString(this.listRowSeparatorColor));
		
		View lastDivider = thisScreensView.findViewById(R.id.listViewEnd);
		lastDivider.setBackgroundColor(BT_color.getColorFromHexString(this.listRowSeparatorColor));

		//convert the configured positions, sizes and font sizes to pixels
		if(this.listTitleLeft>0){
			this.listTitleLeft = BT_viewUtilities.convertToPixelsWithRatio(this.listTitleLeft);
		}
		if(this.listTitleTop>0){
			this.listTitleTop = BT_viewUtilities.convertToPixelsWithRatio(this.listTitleTop);
		}
		if(this.listTitleHeight>0){
			this.listTitleHeight = BT_viewUtilities.convertToPixelsWithRatio(this.listTitleHeight);
		}
		if(this.listTitleWidth>0){
			this.listTitleWidth = BT_viewUtilities.convertToPixelsWithRatio(this.listTitleWidth);
		}
		if(this.listDescriptionLeft>0){
			this.listDescriptionLeft = BT_viewUtilities.convertToPixelsWithRatio(this.listDescriptionLeft);
		}
		if(this.listDescriptionTop>0){
			this.listDescriptionTop = BT_viewUtilities.convertToPixelsWithRatio(this.listDescriptionTop);
		}
		if(this.listDescriptionHeight>0){
			this.listDescriptionHeight = BT_viewUtilities.convertToPixelsWithRatio(this.listDescriptionHeight);
		}
		if(this.listDescriptionWidth>0){
			this.listDescriptionWidth = BT_viewUtilities.convertToPixelsWithRatio(this.listDescriptionWidth);
		}
		if(this.listCBGLeft>0){
			this.listCBGLeft = BT_viewUtilities.convertToPixelsWithRatio(this.listCBGLeft);
		}
		if(this.listCBGTop>0){
			this.listCBGTop = BT_viewUtilities.convertToPixelsWithRatio(this.listCBGTop);
		}
		if(this.listCBGHeight>0){
			this.listCBGHeight = BT_viewUtilities.convertToPixelsWithRatio(this.listCBGHeight);
		}
		if(this.listCBGWidth>0){
			this.listCBGWidth = BT_viewUtilities.convertToPixelsWithRatio(this.listCBGWidth);
		}
		if(this.listIconLeft>0){
			this.listIconLeft = BT_viewUtilities.convertToPixelsWithRatio(this.listIconLeft);
		}
		if(this.listIconTop>0){
			this.listIconTop = BT_viewUtilities.convertToPixelsWithRatio(this.listIconTop);
		}
		if(this.listIconHeight>0){
			this.listIconHeight = BT_viewUtilities.convertToPixelsWithRatio(this.listIconHeight);
		}
		if(this.listIconWidth>0){
			this.listIconWidth = BT_viewUtilities.convertToPixelsWithRatio(this.listIconWidth);
		}
		if(this.listDescriptionFontSize>0){
			this.listDescriptionFontSize = BT_viewUtilities.convertToPixels(this.listDescriptionFontSize);
		}
		if(this.listTitleFontSize>0){
			this.listTitleFontSize = BT_viewUtilities.convertToPixels(this.listTitleFontSize);
		}
		
		// The fragment is its own scroll listener, and its callbacks do nothing. Scroll bars and
		// fast scroll are turned off.
		myListView = (ListView) thisScreensView.findViewById(R.id.listView);
		myListView.setOnScrollListener(this);
		myListView.setVerticalScrollBarEnabled(false);
		myListView.setHorizontalScrollBarEnabled(false);
		myListView.setFastScrollEnabled(false);
		myListView.setSmoothScrollbarEnabled(false);
		
		// The adapter is attached while childItems is still empty, so the list shows no rows until
		// parseScreenData fills it and sets the adapter again.
		childItemAdapter = new ChildItemAdapter();
		myListView.setAdapter(childItemAdapter);
		
		if (this.listBackgroundColor.length() > 0) {
			// The cache colour hint matches the background so the list keeps the same colour while
			// scrolling.
			myListView.setCacheColorHint(BT_color.getColorFromHexString(this.listBackgroundColor));
			myListView.setBackgroundColor(BT_color.getColorFromHexString(this.listBackgroundColor));
		}
		
		if (this.listRowSeparatorColor.length() > 0) {
			// The divider is one pixel high and uses the separator colour that was also applied to
			// the two border views above.
			ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(this.listRowSeparatorColor));
			myListView.setDivider(dividerColor);
			myListView.setDividerHeight(1);
		}
		
		// When neither a header image name nor a URL is configured, a bundled default name is
		// used, so the resource branch below runs instead of a download.
		if ((this.imageFileName.length() < 1) && (this.imageURL.length() < 1)) {
			this.imageFileName = "wb_screen_menuimage_abstractblue.png";
		}
		
		LinearLayout headerImageContainer = (LinearLayout) thisScreensView.findViewById(R.id.headerImageContainer);
		this.headerImageView = (ImageView) thisScreensView.findViewById(R.id.headerImageView);
		String headerBackgroundColour = BT_strings.getStyleValueForScreen(this.screenData, "headerBackgroundColor", "clear");
		BT_debugger.showIt("this is the header background colour: "+headerBackgroundColour);
		// The header container always takes headerBackgroundColor, even when it ends up showing no
		// image.
		headerImageContainer.setBackgroundColor(BT_color.getColorFromHexString(headerBackgroundColour));
		
		// The header image starts invisible. setHeaderDrawable shows it and fades it in once a
		// drawable is available, so a failed lookup or download leaves it hidden.
		if (this.headerImageView != null) {
			this.headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			this.headerImageView.setVisibility(View.INVISIBLE);
			
			// A local resource name takes priority over a URL.
			if (this.imageFileName.length() > 1) {
				BT_debugger.showIt(this.fragmentName + ": header image exists in resources folder: \"" + this.imageFileName + "\"");
				// If no resource matches the name, the drawable is null and the header stays
				// invisible.
				this.myHeaderImageDrawable = BT_fileManager.getDrawableByName(this.imageFileName);
				if (this.myHeaderImageDrawable != null) {
					this.setHeaderDrawable(this.myHeaderImageDrawable);
				}
			} else if (this.imageURL.length() > 1) {
				// The cache file name is derived from the URL. A cache hit is loaded on this
				// thread. A miss starts DownloadHeaderImageWorker, which downloads the image,
				// saves it under this name and posts to downloadHeaderImageHandler.
				String cachedFileName = BT_strings.getSaveAsFileNameFromURL(this.imageURL);
				BT_debugger.showIt(this.fragmentName + ": checking cache for header image: \"" + cachedFileName + "\"");
				if (BT_fileManager.doesCachedFileExist(cachedFileName)) {
					BT_debugger.showIt(this.fragmentName + ": header image exists in the cache: \"" + cachedFileName + "\"");
					this.myHeaderImageDrawable = BT_fileManager.getDrawableFromCache(cachedFileName);
					if (this.myHeaderImageDrawable != null) {
						this.setHeaderDrawable(this.myHeaderImageDrawable);
					}
				} else {
					BT_debugger.showIt(this.fragmentName + ": header image does not exist in the cache, downloading from: \"" + this.imageURL + "\" then saving as: " + cachedFileName + "\"");
					downloadHeaderImageWorker = new DownloadHeaderImageWorker();
					downloadHeaderImageWorker.setDownloadURL(this.imageURL);
					downloadHeaderImageWorker.setSaveAsFileName(cachedFileName);
					downloadHeaderImageWorker.setThreadRunning(true);
					downloadHeaderImageWorker.start();
				}
			}
		} else {
			// Reached only when the layout has no headerImageView, so the whole header area is
			// collapsed.
			headerImageContainer.setVisibility(View.GONE);
			headerImageView.setVisibility(View.GONE);
		}
		
		didCreate = true;
		//notice that the data may take a while to load from cache or URL. always load data in onStart()
		return thisScreensView;
	}
	
	
	/*
	 * Called at the start of the visible lifetime.
	 */
	@Override
	public void onStart() {
		BT_debugger.showIt(this.fragmentName + ":onStart");
		super.onStart();
		// Rebuilds the adapter if it is missing. Note that onStart itself does not attach it to
		// the list.
		if (childItemAdapter == null) {
			childItemAdapter = new ChildItemAdapter();
		}
		
		// Source order: a cached data file wins, then a download from dataURL, then the screen's
		// own config. For example, with a cached file present and a dataURL set, the cache is
		// parsed and nothing is downloaded here.
		if (saveAsFileName.length() > 1) {
			if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {
				BT_debugger.showIt(this.fragmentName + ":onStart using cached screen data");
				String parseData = BT_fileManager.readTextFileFromCache(saveAsFileName);
				parseScreenData(parseData);
			} else if (dataURL.length() > 1) {
				BT_debugger.showIt(this.fragmentName + ":onStart downloading screen data from URL");
				this.refreshScreenData();
			} else {
				BT_debugger.showIt(this.fragmentName + ":onStart using data from app's configuration file");
				// An empty string tells parseScreenData to read "childItems" from the screen's own
				// JSON object.
				parseScreenData("");
			}
		}
	}
	

	/**
	 * After onPause(), the subclass will be brought to the foreground. Implemented this for list position in scroll view fix.
	 */
	@Override 
	public void onResume() {
		super.onResume();
		BT_debugger.showIt(this.fragmentName+":onResume");
		// Restores the tapped row only after the view and the data are both ready. For example,
		// with selectedIndex 3 and listRowHeight 45, row 3 is selected and placed 135 pixels below
		// the top of the list.
		if (this.didCreate && this.didLoadData && (this.selectedIndex > -1) && (myListView != null) && (myListView.getAdapter().getCount() >= this.selectedIndex)) {
			myListView.requestFocusFromTouch();
			myListView.setSelection(selectedIndex);
			myListView.setSelectionFromTop(selectedIndex, this.listRowHeight * this.selectedIndex);
		}
	}
	

	/**
	 * A subclass of BT_fragment should always override onPause() and handle the event.
	 */
    @Override
    public void onPause() {
    	super.onPause();	
    	BT_debugger.showIt(this.fragmentName+":onPause testing testing");
    }

    
	/**
	 * Called at the end of the visible lifetime.
	 */
    @Override
    public void onStop() {
    	super.onStop();
    	
    	//stop any worker thread from running if still in process.
    	if (downloadScreenDataWorker != null) {
			// Clears the running flag on the data worker. If that worker's message arrives after
			// the fragment has detached, the getActivity() check in downloadScreenDataHandler
			// discards it.
			downloadScreenDataWorker.setThreadRunning(false);
    	} 
    }

    
    /*
     * Called at the end of the lifetime.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    } 

 
    /************************************************
     * Callbacks for OnScrollListener interface
     ************************************************/
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Required by OnScrollListener. No scroll position is tracked.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
	
	/************************************************
	 * EVENT HANDLER for END of thread execution
	 ************************************************/
	Handler downloadScreenDataHandler = new Handler() {
        // A Handler built with the no-argument constructor runs handleMessage on the Looper of the
        // thread that created the fragment. Views are touched here, not on the worker thread.
        @Override
        public void handleMessage(Message msg) {       	
    		if (getActivity() == null) return; // the screen was closed while its data loaded
    		// An empty result means the download returned nothing. Progress is hidden here because
    		// the success path leaves that to parseScreenData.
    		if (JSONData.length() < 1) {
    			hideProgress();
    			showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));			
    		} else {
				parseScreenData(JSONData);
    		}
        }
	};
	
	/************************************************
	 * EVENT HANDLER for END of thread execution
	 ************************************************/
	Handler downloadHeaderImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {       	
        	// A null drawable means the download or decode produced nothing. The header then stays
        	// invisible.
        	if (myHeaderImageDrawable == null) {
            	BT_debugger.showIt(fragmentName+":downloadHeaderImageHandler myHeaderDrawable is null?");
        	} else {
            	setHeaderDrawable(myHeaderImageDrawable);
        	}
        }
	};
	
	/************************************************
	 * Downloads the screen's data. Use a JSON file or another source in the specified format.
	 ************************************************/
	public class DownloadScreenDataWorker extends Thread {
		/**
		 * The fields and setters mirror those of DownloadHeaderImageWorker.
		 */
		boolean threadRunning = false;
		String downloadURL = "";
		String saveAsFileName = "";
	    void setThreadRunning(boolean bolRunning) {
	        this.threadRunning = bolRunning;
	    }
		void setDownloadURL(String theURL) {
			this.downloadURL = theURL;
		}
		void setSaveAsFileName(String theFileName) {
			this.saveAsFileName = theFileName;
		}
	    @Override
	    public void run() {
	    	// Records this screen as the app's current screen data before the URL is built.
	    	community2go_appDelegate.rootApp.setCurrentScreenData(screenData);
	    	// Builds the request from the fragment's dataURL field, not from this worker's
	    	// downloadURL. Only saveAsFileName is taken from the worker.
	    	String useURL = BT_strings.mergeBTVariablesInString(dataURL);
  	 	 	BT_debugger.showIt(fragmentName+": downloading screen data from "+useURL);
    		BT_downloader objDownloader = new BT_downloader(useURL);
    		objDownloader.setSaveAsFileName(saveAsFileName);
    		// Assigned on this thread and read by the handler after sendMessage.
    		JSONData = objDownloader.downloadTextData();
    		setThreadRunning(false);
    		// Posting is the only step that returns control to the handler's thread, so the UI
    		// never sees JSONData before this point.
    		downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
	    }
	}
	
	/************************************************
	 * Downloads the screen's header image. This works with any image file downloadable by a URL.
	 ************************************************/
	public class DownloadHeaderImageWorker extends Thread {
		boolean threadRunning = false;
		String downloadURL = "";
		String saveAsFileName = "";
	    void setThreadRunning(boolean bolRunning) {
	        this.threadRunning = bolRunning;
	    }
		void setDownloadURL(String theURL) {
			this.downloadURL = theURL;
		}
		void setSaveAsFileName(String theFileName) {
			this.saveAsFileName = theFileName;
		}
	    @Override
	    public void run() {
	    	// Same flow as the data worker. The URL comes from the fragment's imageURL field, and
	    	// the resulting drawable is left in myHeaderImageDrawable for the handler.
	    	community2go_appDelegate.rootApp.setCurrentScreenData(screenData);
	    	String useURL = BT_strings.mergeBTVariablesInString(imageURL);
  	 	 	BT_debugger.showIt(fragmentName+": downloading image from "+useURL);
    		BT_downloader objDownloader = new BT_downloader(useURL);
    		objDownloader.setSaveAsFileName(saveAsFileName);
    		myHeaderImageDrawable = objDownloader.downloadDrawable();
    		setThreadRunning(false);
            downloadHeaderImageHandler.sendMessage(downloadHeaderImageHandler.obtainMessage());
	    }
	}
	
	/************************************************
	 * Downloads an image from the specified URL
	 ************************************************/
	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    /**
	     * Loads a bitmap from urls[0] in the background. Any exception while opening or decoding
	     * yields null.
	     */
	    private ImageView imageView;
	    private Bitmap image;

	    public DownloadImageTask(ImageView imageView) {
	        this.imageView = imageView;
	    }

	    @Override
	    protected Bitmap doInBackground(String...urls) {
	        String urldisplay = urls[0];
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            image = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	        	image = null;
	        }
	        return image;
	    }

	    @Override
	    @SuppressLint("NewApi")
		protected void onPostExecute(Bitmap result) {
	    	// A null result leaves the ImageView as it was.
	    	if (result != null) {
	    		imageView.setImageBitmap(result);
	    	}
	    }
	}


	/************************************************
	 * Parses the data for the screen into an array list of BT_item objects
	 ************************************************/
	public void parseScreenData(String theJSONString) {
		BT_debugger.showIt(this.fragmentName+":parseScreenData");
		
		try {
			// Clearing first means a refresh replaces the rows instead of appending to them.
			childItems.clear();
			
			JSONArray items = null;
			// An empty string selects the screen's config JSON. Any other string must parse as a
			// JSON object that has "childItems".
			if (theJSONString.length() < 1) {
				if (this.screenData.getJsonObject().has("childItems")) {
					items = this.screenData.getJsonObject().getJSONArray("childItems");
				}									
			} else {
				// Malformed text throws JSONException, which the outer catch logs. childItems is
				// then left empty, yet the listener and adapter are still set and progress is
				// hidden.
				JSONObject raw = new JSONObject(theJSONString);
				if (raw.has("childItems")) {
					items = raw.getJSONArray("childItems");
				}
			}
			
			if (items != null) {			
				for (int i = 0; i < items.length(); i++) {
					JSONObject tmpJson = items.getJSONObject(i);
					BT_item tmpItem = new BT_item();
					if (tmpJson.has("itemId")) {
						tmpItem.setItemId(tmpJson.getString("itemId"));
					}
					if (tmpJson.has("itemType")) {
						tmpItem.setItemType(tmpJson.getString("itemType"));
					}
					tmpItem.setJsonObject(tmpJson);
					
					//do not add to list unless platform matches current platform
					String platform = "";
					// A missing "platform" key leaves the value empty, and empty counts as a
					// match.
					try {
						platform = tmpJson.getString("platform");
					} catch (Exception ex) {
						
					}
					// Matching ignores case: "android" and "BOTH" are both kept, while a value
					// such as "Other" drops the item.
					if ((platform.equalsIgnoreCase("Android")) || (platform.equalsIgnoreCase("Both")) || (platform.equals(""))) {
						childItems.add(tmpItem);
					}
				}		
			
				// Set even when the filter keeps zero items, as long as the array existed.
				didLoadData = true;
			} else {
				BT_debugger.showIt(this.fragmentName+":parseScreenData NO CHILD ITEMS?");
			}
		} catch (Exception ex) {
			BT_debugger.showIt(this.fragmentName+":parseScreenData EXCEPTION "+ex.toString());
       	}    	
		 
		// Built on every parse. It reads childItems at tap time, so it always indexes the current
		// list.
		AdapterView.OnItemClickListener listItemClickHandler = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Saved before navigating so onResume can scroll back to this row.
				selectedIndex = position;
				BT_item tappedItem = childItems.get(position);

				// Every tap opens the same detail screen type. The item id is carried over from
				// the tapped row.
				BT_item tapScreenLoadObject = new BT_item();
				tapScreenLoadObject.setItemId(tappedItem.getItemId());
				String itemType = "BTA_screen_blogProWebView"; 
				tapScreenLoadObject.setItemType(itemType);
				
				//Load screen properties and data for this screen to be saved in the dictionary  
				JSONObject dict = new JSONObject();
				// Screen-level values come from this screen's JSON and per-post values from the
				// tapped item's JSON. A missing key becomes an empty string.
				try {
					dict.put("itemId", tappedItem.getItemId());
					dict.put("itemType", itemType);
					dict.put("templateNAmeSmallDevice", BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "templateNameSmallDevice", ""));
					dict.put("templateNAmeLargeDevice", BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "templateNameLargeDevice", ""));
					dict.put("navBarTitleText", BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "itemNickname", ""));
					dict.put("navBarBackgroundcolor", BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "navBarBackgroundColor", ""));
				    dict.put("footerText", BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "footerText", ""));
				    dict.put("preventScrollBounce", BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "preventScrollBounce", ""));
				    dict.put("introText", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "introText", ""));
				    dict.put("titleText", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "titleText", ""));
				    dict.put("fullText", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "fullText", ""));
				    dict.put("blogDateDay", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "blogDateDay", ""));
				    dict.put("blogDateMonth", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "blogDateMonth", ""));
				    dict.put("blogDateYear", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "blogDateYear", ""));
				    dict.put("youTube", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "youTube", ""));
				    dict.put("dtImage", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "dtImage", ""));
				    dict.put("blogStyleColor", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "blogStyleColor", ""));
				    dict.put("vimeo", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "vimeo", ""));
				    dict.put("videoSelf", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "videoSelf", ""));
				    dict.put("audioLink", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "audioLink", ""));
				    dict.put("audioSelf", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "audioSelf", ""));
				    dict.put("blogMapLat", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "blogMapLat", ""));
				    dict.put("blogMapLong", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "blogMapLong", ""));
				    dict.put("blogMultiMap", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "blogMultiMap", ""));
				    dict.put("moreImages", BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "moreImages", ""));
				} catch (JSONException e) {
					// A JSONException is only printed. dict keeps whatever keys were added before
					// the failure.
					e.printStackTrace();
				}

				tapScreenLoadObject.setJsonObject(dict);

				if (tapScreenLoadObject != null) {
					loadScreenObject(tappedItem, tapScreenLoadObject);
				} else {
					//if there is none associated with this item then there is a configuration error. 
					BT_debugger.showIt(fragmentName+":handleItemTap ERROR. No screen is connected to this item?");
					showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));			
				}	
			}
		};	
		
		// Setting the adapter again makes the list re-read the refilled childItems.
		myListView.setOnItemClickListener(listItemClickHandler);
		myListView.setAdapter(childItemAdapter);
		myListView.invalidate(); 
		
		// Hides the progress indicator that refreshScreenData showed. This also runs on the config
		// and cache paths, where no progress was shown.
		this.hideProgress();		
	}
	
	

	/**
	 * Called from onCreateView for resource or cached images and from downloadHeaderImageHandler
	 * for downloads. It must run on the thread that owns the views.
	 */
	public void setHeaderDrawable(Drawable image){
		BT_debugger.showIt(this.fragmentName+":setHeaderDrawble");
		headerImageView.setVisibility(View.VISIBLE);
		try {
			headerImageView.setImageDrawable(image);
			headerImageView.invalidate();
		} catch (Exception ex) {
			BT_debugger.showIt(this.fragmentName+":setHeaderDrawble EXCEPTION "+ex.toString());
		}	
		
		//fade the header image in
		Animation fadeAnimation = new AlphaAnimation(0, 1);
		fadeAnimation.setDuration(1500); // 1.5 seconds
		headerImageView.startAnimation(fadeAnimation);
	}
	
	
	/************************************************
	 * Call this function externally to force screen data to refresh from the specified URL
	 ************************************************/
	public void refreshScreenData() {
		BT_debugger.showIt(this.fragmentName+":refreshScreenData");
		// Progress is shown before dataURL is checked.
		this.showProgress(null, null);
		//start a thread that will get the screen data from the specified data URL
		if (this.dataURL.length() > 1) {
	    	//download the screen's new data from the given URL
			downloadScreenDataWorker = new DownloadScreenDataWorker();
			downloadScreenDataWorker.setDownloadURL(this.dataURL);
			downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
			downloadScreenDataWorker.setThreadRunning(true);
			downloadScreenDataWorker.start();
		} else {
			BT_debugger.showIt(this.fragmentName+":refreshScreenData NO DATA URL for this screen? Not downloading.");
		}
	}

	
	/**
	 * Supplies the list rows for the child items.
	 */
    private class ChildItemAdapter extends BaseAdapter {
    	/**
    	 * The two chevron drawables are loaded whenever a new row is inflated. titleView,
    	 * descriptionView and iconView are reassigned on every getView call, so they always point
    	 * at the row currently being bound.
    	 */
    	Drawable chevron_detailsDrawable = null;
    	Drawable chevron_arrowDrawable = null;
    	TextView titleView = null;
    	TextView descriptionView = null;
    	ImageView iconView = null;
    	ImageView indicatorView = null;

        @Override
        public int getCount() {    
            // One row per child item, with no extra header or footer rows.
            return (childItems.size() );
        }

        @Override
        public Object getItem(int position){
        	if (position == childItems.size()) {
        		return null;
        	} else {
                return childItems.get(position);
        	}
        }

        @Override
        public long getItemId(int position){
        	if (position == childItems.size()) {
        		return -1;
        	} else {
				// The row id comes from BT_item.getItemIndex(), not from the position.
				return childItems.get(position).getItemIndex();
        	}
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A non-null convertView is a recycled row. Every property below is set on each call
        	// so that values from the row's earlier item do not remain.
        	View rowView = convertView;
        	BT_item tmpItem = childItems.get(position);
        	
        	String lineSep = System.getProperty("line.separator");
        	
        	//REFORMATTING TITLE TEXT TO REMOVE MESSY AND BROKEN HTML		
		    String titleText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", "");
		    BT_debugger.showIt("BTA title text :"+titleText);
		       // Both "<br />" and "<br/>" are replaced with the line separator. Jsoup's text()
		       // then strips the remaining tags and decodes entities.
		       titleText = titleText.replaceAll("<br />", lineSep);
		       titleText = Jsoup.parse(titleText.replaceAll("<br/>", lineSep)).text();
		
		    //REFORMATTING DESCRIPTION TEXT TO REMOVE MESSY AND BROKEN HTML             
		    String descriptionText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "introText", "");
		    BT_debugger.showIt("BTA intor text :"+descriptionText);
		       descriptionText = descriptionText.replaceAll("<br />", lineSep);
		       descriptionText = Jsoup.parse(descriptionText.replaceAll("<br/>", lineSep)).text();
		        	  	         
		    BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "rowAccessoryType", "");
		    
		    // Inflation happens only when there is no view to recycle.
		    if (rowView == null) { 
		    	//one-time work
		    	this.chevron_detailsDrawable = BT_fileManager.getDrawableByName("bt_chevron_details.png");
		    	this.chevron_arrowDrawable = BT_fileManager.getDrawableByName("bt_chevron_arrow.png");
				
				//inflate a new view from the row definition
				LayoutInflater inflater = (LayoutInflater)community2go_appDelegate.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.bta_screen_blogpro_row, parent, false);
			}
			
			//sets the minimum height of this row in pixels
		    if (listRowHeight > 0) {
		    	rowView.setMinimumHeight(listRowHeight);
		    }
		    
		    BT_debugger.showIt("this is the row height "+listRowHeight);
		    
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
	                RelativeLayout.LayoutParams.WRAP_CONTENT); 
	        int left = 0;
	        int top = 0;
	        int right = 0;
	        int bottom = 0;
		    
		    //CBG is cell background
		    if ((cellBackground.equalsIgnoreCase(""))) {
			      BT_debugger.showIt("cell background blank");
		    }
		   
		      else {
		    	  // This lowercases the field itself, so later rows reuse the already-lowercased
		    	  // name.
		    	  cellBackground = cellBackground.toLowerCase();
				     ImageView backgroundImageView = (ImageView) rowView.findViewById(R.id.cellBackgroundImage);
				     backgroundImageView.setImageDrawable(BT_fileManager.getDrawableByName(cellBackground));
				     
				     // Setting the minimum and maximum to the same value pins the image to
				     // listCBGHeight pixels. Width is handled the same way below.
				     if (listCBGHeight>0){
				    	 backgroundImageView.setMinimumHeight(listCBGHeight);
				    	 backgroundImageView.setMaxHeight(listCBGHeight);
				     }
				    if (listCBGWidth>0){
				    	backgroundImageView.setMinimumWidth(listCBGWidth);
				    	backgroundImageView.setMaxWidth(listCBGWidth);
				    }
				    BT_debugger.showIt("this is the cell background height: "+listCBGHeight);
				    
				    
				    // Left and top become padding on the background image, and right and bottom
				    // stay 0. For example, listCBGLeft 10 and listCBGTop 0 give padding (10, 0, 0,
				    // 0) after conversion.
				    if (listCBGLeft > 0) {
				        left = listCBGLeft;
				    }
				    BT_debugger.showIt("left has been set, is now :"+left);
				    
				    if (listCBGTop > 0) {
				        top = listCBGTop;		
				    }
				    BT_debugger.showIt("top has been set, is now: "+top);
				    backgroundImageView.setPadding(left, top, right, bottom);
			      }
		    	       
			    titleView = (TextView)rowView.findViewById(R.id.titleView);
				descriptionView = (TextView)rowView.findViewById(R.id.descriptionView);
				iconView = (ImageView)rowView.findViewById(R.id.iconView);
				// left and top are reset to 0 when unset, because they may still hold the cell
				// background values from above.
				if(listIconLeft>0){
					left = listIconLeft;
				}
				else left = 0;
				if(listIconTop>0){
					top = listIconTop;
				}else top = 0;
				
				iconView.setPadding(left, top, 0, 0);
				
				if(listIconHeight>0){
					iconView.setMinimumHeight(listIconHeight);
					iconView.setMaxHeight(listIconHeight);
				}
				if(listIconWidth >0){
					iconView.setMinimumWidth(listIconWidth);
					iconView.setMaxWidth(listIconWidth);
				}
				
				//save/associate this item with the row view
				rowView.setTag(tmpItem);	
				
				// The row background repeats the list's background colour.
				if (listBackgroundColor.length() > 0) {
					rowView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
				}	
				
				if (listTitleFontColor.length() > 0) {
					titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
				}
				
				if (listDescriptionFontColor.length() > 0) {
					descriptionView.setTextColor(BT_color.getColorFromHexString(listDescriptionFontColor));
				}	
				
				if (listTitleFontSize > 0) {
					titleView.setTextSize(listTitleFontSize);
				}	
				
				if (listDescriptionFontSize > 0) {
					descriptionView.setTextSize(listDescriptionFontSize);
				}
				
				BT_debugger.showIt("this is title text :"+titleText);
				
				titleView.setText(titleText);
				BT_debugger.showIt("this is list title height : "+listTitleHeight);
				if(listTitleHeight >0){
					titleView.setHeight(listTitleHeight);
				}
				BT_debugger.showIt("this is list title width : "+listTitleWidth);
				if(listTitleWidth>0){
					titleView.setWidth(listTitleWidth);
				}
				BT_debugger.showIt("this is list title nol : "+listTitleNOL);
				if(listTitleNOL>0){
					titleView.setMaxLines(listTitleNOL);
				}
				BT_debugger.showIt("this is list title top : "+listTitleTop);
				BT_debugger.showIt("this is list title left : "+listTitleLeft);

				// Reset before applying title padding so that the icon offsets above do not carry
				// over.
				left = 0;
		        top = 0;
		       if (listTitleLeft > 0) {
		            left = listTitleLeft;
		        }
		        
		        if (listTitleTop > 0) {
		            top = listTitleTop;
		            
		        }
		        titleView.setPadding(left, top, right, bottom);
				
				descriptionView.setText(descriptionText);
				
				BT_debugger.showIt("this is list desc height : "+listDescriptionHeight);
				if(listDescriptionHeight >0){
					descriptionView.setHeight(listDescriptionHeight);
				}
				BT_debugger.showIt("this is list desc width : "+listDescriptionWidth);
				if(listDescriptionWidth>0){
					descriptionView.setWidth(listDescriptionWidth);
				}
				BT_debugger.showIt("this is list Description nol : "+listDescriptionNOL);
				if(listDescriptionNOL>0){
					descriptionView.setMaxLines(listDescriptionNOL);
				}
				
		        // Reset again for the description. right and bottom are never changed and stay 0.
		        left = 0;
		        top = 0;
		        BT_debugger.showIt("this is list Description left : "+listDescriptionLeft);
		        BT_debugger.showIt("this is list Description top : "+listDescriptionTop);
		       if (listDescriptionTop > 0) {
		            top = listDescriptionTop;
		            
		        }
		        
		        if (listDescriptionLeft > 0) {
		            left = listDescriptionLeft;
		        }
		        
		       
		        params.setMargins(left, top, right, bottom);
		        descriptionView.setPadding(left, top, right, bottom);
			
			Drawable icon = null;
			boolean getRemoteImage = false;
			boolean foundIcon = false;
			
		    // Icon choice: a local iconName wins over iconURL. For example, with both set, the
		    // named drawable is used and nothing is downloaded. With only iconURL, Picasso loads
		    // it into iconView and shows a placeholder meanwhile. With neither, the icon is
		    // hidden.
		    String tmpIconName = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "iconName", "");
		    String tmpIconURL = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "iconURL", "");
		    
			
			if (tmpIconName.length() > 0) {
				//if we have a local resource for image icon then do not try to download
				icon = BT_fileManager.getDrawableByName(tmpIconName);
				foundIcon = true;
			} else if (tmpIconURL.length() > 0) {
				if (iconView != null) {
					//load the remote icon, showing a placeholder meanwhile
					 Picasso.with(getActivity())
					    .load(tmpIconURL)
					    .placeholder(R.drawable.ak_picture)
					    .into(iconView);
					getRemoteImage = true;	
					foundIcon = true;
				}
			} else {
				icon = null;
			}

			// Remote icons are set by Picasso, so only the local drawable is assigned here.
			if (foundIcon && !getRemoteImage) {
				iconView.setImageDrawable(icon);
			}
			
			// Visibility is set on every bind because recycled rows may have been hidden or shown
			// for a different item.
			if (foundIcon == false) {
				iconView.setVisibility(View.GONE);
			} else {
				iconView.setVisibility(View.VISIBLE);
			}
			
			 if(titleText.length() < 1) {
				}
	        
			return rowView;
        }
    }
}
