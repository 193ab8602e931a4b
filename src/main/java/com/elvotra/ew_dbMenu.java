/*
 * Shows a screen's child items either as a table of tappable buttons or as a list, with an
 * optional header image, search box and favourites toggle. onCreateView reads theme and screen
 * style values into fields and wires up the views. onResume then fills childItems in one of three
 * ways: from the screen's own config, from a cached or stored copy of a downloaded screen set, or
 * by starting DownloadScreenDataWorker when a dataURL is set, the device is online and no cached
 * file exists. parseScreenData and redoScreen replace childItems and call layoutMenu, which
 * rebuilds the button table or sets a fresh list adapter. Worker threads pass results to Handlers
 * through shared fields such as JSONData and myHeaderImageDrawable.
 */
package com.elvotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for each grid button that getButton builds, and getButton stores the
 * button's index in its view id. The IME listener method on this class is separate from the
 * anonymous listener attached to the search box in onCreateView.
 */
public class ew_dbMenu extends BT_fragment implements View.OnClickListener, TextView.OnEditorActionListener {
	
	/**
	 * Only onCreateView sets this, and nothing here clears it. Once the view exists, onResume
	 * skips its first branch and decides by saveAsFileName instead.
	 */
	public boolean didCreate = false;		        // prevents on resume from loading the screen unnecessarily
	
	// Download Screen Data Thread Variables
	private DownloadScreenDataWorker downloadScreenDataWorker = null;  // the thread object
	
	// Header image download thread
	private DownloadHeaderImageWorker downloadHeaderImageWorker;
	
	// Progress indicator
	AlphaAnimation inAnimation;
	AlphaAnimation outAnimation;
	/**
	 * Overlay that DownloadScreenDataWorker.setThreadRunning(true) shows with a 200 ms fade-in.
	 * The handler field hides it again when the worker reports that it has stopped.
	 */
	FrameLayout progressBarHolder;
	
	// Background Image downloading
	private GetButtonImageWorkerThread getButtonImageWorkerThread = null;               // thread object
	public RelativeLayout containerView = null;
	
	// Layout Variables
	private TableLayout tableLayout = null;
	
	/**
	 * Row position last tapped in the list layout, written by the click listener that layoutMenu
	 * attaches.
	 */
	public int selectedIndex = -1;

	/**
	 * Written by DownloadScreenDataWorker on its own thread and read by downloadScreenDataHandler
	 * after the worker posts its message. downloadScreenDataHandler treats an empty string as a
	 * failed download.
	 */
	private String JSONData = "";
	
	/**
	 * Items currently on screen. Button view ids, list row positions and indices into buttonBoxes
	 * all refer to positions in this list, so layoutMenu has to run again whenever it is replaced
	 * before a tap is handled.
	 */
	private ArrayList<BT_item> childItems = null;
	/**
	 * Filled by layoutMenu in the same order as childItems; onClick fades the box whose index
	 * equals the tapped button's id.
	 */
	private ArrayList<RelativeLayout> buttonBoxes = null;
    /**
     * Coloured inner square of each button, inserted at its button index by getButton.
     * buttonImageHandler sets a background image on the entry named by a message's what value.
     */
    private ArrayList<RelativeLayout> buttonSquares = null;
    /**
     * Drawables that buttonImageHandler reads by button index; layoutMenu clears this list along
     * with the other two.
     */
    private ArrayList<Drawable> buttonImages = null;
	
	// Config Variables
	public String dataURL = "";
	/**
	 * Cache file name for the downloaded screen set, built only when the screen has a dataURL; an
	 * itemId of abc gives persist_abc_screenData.txt. onResume takes the cache-or-download path
	 * when its length is over 1.
	 */
	public String saveAsFileName = "";
	public String preventAllScrolling = "";
	
	public String buttonLayoutStyle = "";
	public String buttonLabelLayoutStyle = "";
	public String buttonLabelFontColor = "";
	/**
	 * A percentage: getButton divides it by 100, so 60 gives an end alpha of 0.6 on each button
	 * square. A value of 0 or less skips the animation.
	 */
	public int buttonOpacity = 100;
	
	public String buttonBackgroundColor = ""; 
	public int buttonLabelFontSize = 0;
	/**
	 * Width in pixels of one button column. layoutMenu recomputes it for every row; getButton
	 * reads it for the coloured square's width, and the bottom spacer rows use it too.
	 */
	public int buttonSize = 0;
	public int buttonPadding = 0;
	public int buttonCornerRadius = 0;
	public int buttonsPerRow = 0;
	/**
	 * Button width as a percentage of the device width for single-column layouts. layoutMenu
	 * forces it to 100 whenever a row holds more than one button; at 100 the column width computed
	 * from the padding is used as is.
	 */
	public int buttonWidth = 0;
	public int buttonHeight = 0;
	public String buttonDefaultBackgroundColor = "";
	/**
	 * Read from the same style key as buttonCornerRadius, but scaled by the device-width factor in
	 * onCreateView and used as the corner radius of each button's coloured drawable.
	 * buttonCornerRadius stays unscaled and is used for rounding downloaded images.
	 */
	public int cornerRadius = 0;

	
	/**
	 * Header image shared across threads. DownloadHeaderImageWorker writes it off the UI thread;
	 * downloadHeaderImageHandler and onConfigurationChanged then pass it to setHeaderDrawable on
	 * the UI thread.
	 */
	private Drawable myHeaderImageDrawable = null;
	private ImageView headerImageView = null;
	private String imageFileName = "";
	private String imageURL = "";
	private String headerBackgroundColor = "";
	private String alphaImage = "";
	private String headerImageSize = "";
	
	// Layout Variables
	private ListView myListView = null;
	private String listBackgroundColor = "";
	private String listTitleFontColor = "";
	private String listDescriptionFontColor = "";
	private String listRowSeparatorColor = "";
	private int listRowHeight = 0;
	private int listTitleFontSize = 0;
	private int listDescriptionFontSize = 0;
	private boolean isListLayout = false;
	private ChildItemAdapter childItemAdapter;
	
	private String includeSearchBar = "";
	private String searchScope = "";
	private EditText inputSearch;
	public String searchText = "";
	
	BT_item theScreenData = null;
	
	/**
	 * Snapshot of the first screen's items, taken by parseScreenData only when the screen has a
	 * dataURL. doSearch and doFaves restore the menu from a copy of it, so a later clear of
	 * childItems cannot empty the snapshot.
	 */
	public ArrayList<BT_item> firstScreenItems = null;
	
	public Button cancelButton = null;
	private String includeFavourites = "";
	JSONArray faveList = null;
	public Button favesButton = null;
	/**
	 * Toggled by the favourites button. doFaves reads it to choose between stored favourites and
	 * the normal items; layoutMenu and redoScreen use it to label the button Return or Favourites.
	 */
	public Boolean favesActive = false;
	
	/**
	 * Set once parseScreenData has run. onResume re-parses the screen config only when this is
	 * true and didCreate is false.
	 */
	public Boolean didLoadData = false;
	
	View myview = null;
	
	/**
	 * Inflates the button or list layout, copies theme and screen style values into fields, and
	 * sets up the header, search box and favourites button. It loads no items; onResume does that
	 * afterwards. Style values parsed with Integer.parseInt or Float.valueOf throw on non-numeric
	 * text, and that exception is not caught here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		theScreenData = screenData;
		BT_debugger.showIt("creating view");
		
		BT_item theThemeData= community2go_appDelegate.rootApp.getRootTheme();
		String themeMenuType = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "menuStyle", "");
		
		BT_debugger.showIt("theme menu style is set to : " + themeMenuType);
		
		String themeImageFileName = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "imageFileName", "");
		String themeHeaderBackgroundColor = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "headerBackgroundColor", "");
		String themeAlphaImage = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "alphaImage", "");
		
		View thisScreensView;
			
		String menuStyle;
		
		// A non-empty theme menuStyle overrides the screen's own. With neither set the style is
		// Buttons; any other value, compared case-insensitively, selects the list layout.
		if (themeMenuType.equalsIgnoreCase("")){
			
			menuStyle = BT_strings.getStyleValueForScreen(screenData, "menuStyle", "Buttons");
		}
		else
		{
			menuStyle = themeMenuType;
		}
		
		if (menuStyle.equalsIgnoreCase("Buttons")){
			thisScreensView = inflater.inflate(R.layout.ew_dbmenu_buttons, container, false);
			myview = thisScreensView; // save the button layout object
		}
		else
		{
			thisScreensView = inflater.inflate(R.layout.ew_dbmenu_list, container, false);
			myListView = (ListView) thisScreensView.findViewById(R.id.listView);
			// isListLayout selects between the list adapter and the button table in layoutMenu, and
			// stays fixed for this view.
			isListLayout = true;
		}
		
		
		// progressBarHolder is looked up in both layouts, because the download worker shows and
		// hides it whichever menu style is active.
		progressBarHolder = (FrameLayout) thisScreensView.findViewById(R.id.progressBarHolder);
		
		// Initialize the variables
		childItems = new ArrayList<BT_item>();
		
		// An empty dataURL leaves saveAsFileName empty, which later sends onResume straight to
		// parseScreenData with the screen's own childItems.
		dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");
		if (!dataURL.equals("")){
			saveAsFileName = "persist_" + screenData.getItemId() + "_screenData.txt";
		}
		
		
		// Header Image attributes.
		
		headerBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "headerBackgroundColor", "#ffffff");
		alphaImage = BT_strings.getStyleValueForScreen(screenData, "alphaImage", "1.0");
		
		BT_debugger.showIt("this is the theme image file name: " + themeImageFileName);
		imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
		imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
		
		String localImageFileName = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "imageFileName", "");
		String localImageURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "imageURL", "");
		
		// When the screen's own JSON names an imageURL but no imageFileName, any file name
		// obtained through getStyleValueForScreen is dropped so that the URL is used. The header
		// code below tries a file name before a URL.
		if (localImageFileName.equalsIgnoreCase("") && (!localImageURL.equalsIgnoreCase(""))){
			imageFileName = "";
		}
		
		BT_debugger.showIt("this is the header image name: " + imageFileName);
		BT_debugger.showIt("this is the header image url : " + imageURL);
		
		// Read Button Menu Styles
		
		includeSearchBar = BT_strings.getStyleValueForScreen(screenData, "includeSearchBar", "0");
		// In doSearch, a searchScope of 1 searches the stored screenArray preference; any other
		// value searches every screen held by rootApp. Both flags below are compared with the
		// string 0 to decide whether their controls are hidden.
		searchScope = BT_strings.getStyleValueForScreen(screenData, "seachScope", "0");
		includeFavourites = BT_strings.getStyleValueForScreen(screenData, "includeFavesButton", "0");
		
		buttonBoxes = new ArrayList<RelativeLayout>();
		buttonSquares = new ArrayList<RelativeLayout>();
		buttonImages = new ArrayList<Drawable>();
		
		buttonLabelFontColor = BT_strings.getStyleValueForScreen(screenData, "buttonLabelFontColor", "#000000"); 
		buttonOpacity = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonOpacity", "100"));
		BT_debugger.showIt("theme background colour is blank");
		buttonDefaultBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "buttonDefaultBackgroundColor", "ffffff");
		BT_debugger.showIt("this is the button background default colour : " + buttonDefaultBackgroundColor);
		
		// Each size-dependent style has separate large-device and small-device keys with different
		// defaults, for example 4 or 3 buttons per row.
		if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
			buttonCornerRadius = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonCornerRadiusLargeDevice", "0"));
			buttonLabelFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonLabelFontSizeLargeDevice", "28"));
			buttonPadding = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonPaddingLargeDevice", "5"));
			buttonsPerRow = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonNumberLargeDevice", "4"));
			buttonHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonHeightLargeDevice", "50"));
			buttonWidth = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonWidthLargeDevice", "100"));
			cornerRadius = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonCornerRadiusLargeDevice", "0"));
			
		} else {
			buttonCornerRadius = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonCornerRadiusSmallDevice", "0"));
			buttonLabelFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonLabelFontSizeSmallDevice", "20"));
			buttonPadding = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonPaddingSmallDevice", "5"));
			buttonsPerRow = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonNumberSmallDevice", "3"));
			buttonHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonHeightSmallDevice", "50"));
			buttonWidth = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonWidthSmallDevice", "100"));
			cornerRadius = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonCornerRadiusSmallDevice", "0"));
			
		}
		
		// scale the button sizes relative to a 320px wide screen
		Display display = ((WindowManager) community2go_appDelegate.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    // Only scales up. On a 720 px wide display the factor is 2.25, so a height of 50 becomes
	    // 112 and a font size of 20 becomes 45. Displays 320 px wide or narrower keep the
	    // configured values. buttonWidth is a percentage and is not scaled.
	    double deviceWidthFactor = display.getWidth() / 320D;
	    BT_debugger.showIt("this is button height before changing: " +  buttonHeight);
	    BT_debugger.showIt("this is label font size before changing: " + buttonLabelFontSize);
	    if (deviceWidthFactor > 1) {
	    	buttonHeight = (int)(buttonHeight * deviceWidthFactor);
	    	buttonLabelFontSize = (int)(buttonLabelFontSize * deviceWidthFactor);
	    	cornerRadius = (int)(cornerRadius * deviceWidthFactor);
	    	
	    }
	    
		listBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listBackgroundColor", "clear");
		listTitleFontColor = BT_strings.getStyleValueForScreen(screenData, "listTitleFontColor", "#999999");
		listDescriptionFontColor = BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontColor", "#999999");
		listRowSeparatorColor = BT_strings.getStyleValueForScreen(screenData, "listRowSeparatorColor", "#999999");
		
		BT_debugger.showIt("this is the list row separator colour" + listRowSeparatorColor);
		
		try {
			// An empty separator colour becomes clear. Any exception in this block is logged and
			// setup carries on; that includes the button layout, where myListView is not set.
			if(listRowSeparatorColor.length() <= 0) listRowSeparatorColor = "clear";
			ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
			myListView.setDivider(dividerColor);
			myListView.setDividerHeight(1);
		} catch (Exception e) {
			BT_debugger.showIt("exception setting list divider colour");
		}
		
		if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
			listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listRowHeightLargeDevice", "45"));
			listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeLargeDevice", "22"));
			listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontSizeLargeDevice", "18"));
		} else {
			listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listRowHeightSmallDevice", "45"));
			listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeSmallDevice", "22"));
			listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontSizeSmallDevice", "18"));
		}
		
		// The list layout has extra divider views above and below the list, and they take the
		// separator colour.
		if (isListLayout){
			View firstDivider = thisScreensView.findViewById(R.id.listViewStart);
			firstDivider.setBackgroundColor(BT_color.getColorFromHexString(listRowSeparatorColor));
			View lastDivider =  thisScreensView.findViewById(R.id.listViewEnd);
			lastDivider.setBackgroundColor(BT_color.getColorFromHexString(listRowSeparatorColor));
			
		}
		
		// Zero or negative sizes are left as they are, so the list adapter later skips setting
		// them and the row layout's own sizes apply.
		if (listRowHeight > 0) listRowHeight= BT_viewUtilities.convertToPixels(listRowHeight);
		if (listTitleFontSize > 0) listTitleFontSize = BT_viewUtilities.convertToPixels(listTitleFontSize);
		if (listDescriptionFontSize > 0) listDescriptionFontSize = BT_viewUtilities.convertToPixels(listDescriptionFontSize);
		
		containerView = (RelativeLayout)thisScreensView.findViewById(R.id.containerView);
		tableLayout = (TableLayout) thisScreensView.findViewById(R.id.tableLayout);
		
		// Header Image
		if (themeHeaderBackgroundColor.equalsIgnoreCase("")){
			// A non-empty theme value wins over the screen's style value for the header background
			// colour, and likewise for the alpha below.
			headerBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "headerBackgroundColor", "#ffffff");
		}
		else
		{
			headerBackgroundColor = themeHeaderBackgroundColor;
		}
		
		if (themeAlphaImage.equalsIgnoreCase("")){
			
			alphaImage = BT_strings.getStyleValueForScreen(screenData, "alphaImage", "1.0");
		}
		else
		{
			alphaImage = themeAlphaImage;
		}
		
		// Create the Header Image View
		LinearLayout headerImageContainer = (LinearLayout)thisScreensView.findViewById(R.id.headerImageContainer);  				
		ViewGroup.LayoutParams  containerLayoutParams = headerImageContainer.getLayoutParams();
		
		// set the background color from the JSON data
		headerImageContainer.setBackgroundColor(BT_color.getColorFromHexString(headerBackgroundColor));
		
		// get the ImageView and set ups scaling and associated parameters
		headerImageView = (ImageView)thisScreensView.findViewById(R.id.headerImageView);
		if (headerImageView != null){
			
			// The view starts invisible and setHeaderDrawable shows it. FIT_XY is the scale type
			// that takes effect.
			headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			headerImageView.setVisibility(View.INVISIBLE);
			
			headerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// alphaImage is a text value such as 1.0; Float.valueOf throws on text that is not a
			// number.
			headerImageView.setAlpha(Float.valueOf(alphaImage)); // set the transparency value from the JSON data.
			
			//set the height of the ImageView
			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			headerImageSize = BT_strings.getStyleValueForScreen(screenData, "headerImageSize", "None"); 
			
			// Starting from 0 means None, or any unknown size, collapses the container. Sizes are
			// in dp multiplied by metrics.density, so Medium on a density of 2.0 gives 200 px.
			containerLayoutParams.height = 0;
			
			// Update the container size based on the headerImageSize
			// Large 170 Medium 100 Small 58
			// Note that metrics.density is > 1.0 for high-definition devices.
			
			if (headerImageSize.equalsIgnoreCase("Large")){
				BT_debugger.showIt(fragmentName + ":HeaderImageSize is " + headerImageSize);
				containerLayoutParams.height = (int) (170*metrics.density);
			}
			
			if (headerImageSize.equalsIgnoreCase("Medium")){
				BT_debugger.showIt(fragmentName + ":Using the Medium Image Size");
				containerLayoutParams.height = (int) (100*metrics.density);
			}
			
			
			if (headerImageSize.equalsIgnoreCase("Small")){
				BT_debugger.showIt(fragmentName +  ":Using the Small Image Size");
				containerLayoutParams.height = (int) (58*metrics.density);		
			}
			
			BT_debugger.showIt("this is the header image size " + headerImageSize);
			
			/* Now set the container size based on the headerImageSize and whether
			 * we are in landscape or portrait mode. 
			 * Small = 58dp, Medium = 100dp, and Large = 170dp */
						
			Configuration myconfig=getActivity().getResources().getConfiguration(); //get the screen configuration
			// Landscape replaces the configured size with the small height, whatever
			// headerImageSize says. This height is computed once, here.
			if (myconfig.orientation==Configuration.ORIENTATION_LANDSCAPE){  // when the device is in landscape mode, set the height to small (58dp)
				
				containerLayoutParams.height = (int) (58*metrics.density);  //have to do * to convert dp to pixel
			}
		
		    // The smallest width in dp decides the large-device bump. A 1600 x 2560 px display at
		    // density 2.0 is 800 x 1280 dp; 800 exceeds 600, so a 200 px Medium header becomes 320
		    // px.
		    int widthPixels = metrics.widthPixels;
		    int heightPixels = metrics.heightPixels;
		    float scaleFactor = metrics.density;
		    float widthDp = widthPixels / scaleFactor;
		    float heightDp = heightPixels / scaleFactor;
		    float smallestWidth = Math.min(widthDp, heightDp);

		    //This is a large device, bump up size of header image
		    if(smallestWidth > 600) {
		    	containerLayoutParams.height = (int) (containerLayoutParams.height * 1.6);
		    }
		
			// Sources for the header, in order: a local drawable name, then a cached copy of the
			// URL, then a background download. The cache name, persist_ plus the URL-derived name,
			// matches the name DownloadHeaderImageWorker.setSaveAsFileName builds, so a downloaded
			// image is found here next time.
			if (imageFileName.length() > 1) { // local file reference
				BT_debugger.showIt(fragmentName + ": header image exists in resources folder: \"" + imageFileName + "\"");
				myHeaderImageDrawable = BT_fileManager.getDrawableByName(imageFileName);
				if (myHeaderImageDrawable != null) {
					setHeaderDrawable(myHeaderImageDrawable);
				}
			}
			else if (imageURL.length() > 1){
				String cachedFileName = "persist_" + BT_strings.getSaveAsFileNameFromURL(imageURL);
				if (BT_fileManager.doesCachedFileExist(cachedFileName)) {
					// If the image URL already exists as a cached image, then use it.
					BT_debugger.showIt(fragmentName  + ": header image exists in the cache: \"" + cachedFileName + "\"");
					myHeaderImageDrawable = BT_fileManager.getDrawableFromCache(cachedFileName);
					if (myHeaderImageDrawable != null) {
						setHeaderDrawable(myHeaderImageDrawable);
					}
				}
				else
				{
					// Image has to be downloaded from the image URL.
					downloadHeaderImageWorker = new DownloadHeaderImageWorker();
					// The worker writes myHeaderImageDrawable and posts to
					// downloadHeaderImageHandler, which shows the image on the UI thread; nothing
					// here waits for it.
					downloadHeaderImageWorker.setDownloadURL(imageURL);
					downloadHeaderImageWorker.setSaveAsFileName(BT_strings.getSaveAsFileNameFromURL(imageURL));
					downloadHeaderImageWorker.setThreadRunning(true);
					downloadHeaderImageWorker.start();							
				}
								
			}
			
		}
		else
		{
			// No header color BAR.
			headerImageContainer.setVisibility(View.GONE);
			headerImageView.setVisibility(View.GONE);
		}
		
		LinearLayout searchfavouritesContainer = (LinearLayout)thisScreensView.findViewById(R.id.searchfavouritesContainer);
		
		inputSearch = (EditText) thisScreensView.findViewById(R.id.inputSearch);
		cancelButton = (Button) thisScreensView.findViewById(R.id.cancelButton);
		favesButton = (Button) thisScreensView.findViewById(R.id.favouritesButton);
		
		// An empty default button colour is replaced by ffffff, so getButton still has a colour to
		// parse for each button square.
		if (buttonDefaultBackgroundColor.equalsIgnoreCase("")){
			
			buttonDefaultBackgroundColor = "ffffff";
			
			searchfavouritesContainer.setBackgroundColor(Color.WHITE);
		}
		else{
			
			try {
				searchfavouritesContainer.setBackgroundColor(BT_color.getColorFromHexString(buttonDefaultBackgroundColor));
				inputSearch.setBackgroundColor(BT_color.getColorFromHexString(buttonDefaultBackgroundColor));
			} catch (Exception e) {
				BT_debugger.showIt("exception setting buttondefaultbackgroundcolor");
			}
			
		}
		
		
		// When a label colour is set, the search text and cancel text use it, while the favourites
		// text and the search hint are white.
		if (buttonLabelFontColor.equalsIgnoreCase("")){
			
			searchfavouritesContainer.setBackgroundColor(Color.WHITE);
		}
		else
		{
			
			inputSearch.setTextColor(BT_color.getColorFromHexString(buttonLabelFontColor));
			cancelButton.setTextColor(BT_color.getColorFromHexString(buttonLabelFontColor));
			
			favesButton.setTextColor(Color.WHITE);			
			inputSearch.setHintTextColor(Color.WHITE);
		}
		
		if(buttonOpacity > 0){
			
			double useAlpha = buttonOpacity / 85D;
			
			Animation opacityAnimation = new AlphaAnimation( 1f, (float)useAlpha );
			// keep the final opacity after the animation ends
			opacityAnimation.setFillAfter(true);
			inputSearch.startAnimation(opacityAnimation);  
			searchfavouritesContainer.startAnimation(opacityAnimation);
		}
		
		// Cancel stays hidden until doSearch runs with non-empty text.
		cancelButton.setVisibility(View.INVISIBLE);
		
		// Cancel stores the current text in searchText, calls doSearch with an empty string to
		// restore the unfiltered items, and then empties the box.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				try {
					searchText = inputSearch.getText().toString();
					doSearch(true, "");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				inputSearch.setText("");
			}
		});
		BT_debugger.showIt("searchbar = " + includeSearchBar + ", and include faves = "+includeFavourites);
		// When both flags are 0 the whole bar is hidden; otherwise each control is hidden on its
		// own when its flag is exactly 0.
		if (includeSearchBar.equalsIgnoreCase("0") && includeFavourites.equalsIgnoreCase("0")){
			searchfavouritesContainer.setVisibility(View.GONE);
		}
		else
		{
			if (includeSearchBar.equals("0")){
				inputSearch.setVisibility(View.GONE);
			}
			if (includeFavourites.equals("0")){
				favesButton.setVisibility(View.GONE);
			}
		}
		
		
		inputSearch.setFocusableInTouchMode(true);        
		inputSearch.requestFocus();
		
		// Returning false from this listener lets the editor carry on with its default handling of
		// the action after the search has run.
		inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==6){
					// IME action "done": run the search
					try {
						doSearch(true, inputSearch.getText().toString());
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				return false;
			}
		});
		
		
		// Each tap flips favesActive, and doFaves rebuilds childItems for the new state. An empty
		// favourites list flips it straight back.
		favesButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if (favesActive == false)
				{
					favesActive = true;
				}
				else
				{
					favesActive = false;
				}
				doFaves();
				
			}
		});
		didCreate = true; // so that onResume gets called correctly and we do call onLoadScreenData
		
		return thisScreensView;
		
	}
	
	/**
	 * Counts action 6, the IME done action, as handled and anything else as not handled; it has no
	 * side effects.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if(actionId==6){
			handled = true;
		}
		return handled;
	}
	 
    @Override
    public void onStart() {
    	super.onStart();
	
    }
    
    /**
     * Chooses where the items come from. With a saveAsFileName and a network, a missing cache file
     * starts refreshScreenData and records the file name and data URL in preferences. An existing
     * cache file, or no network, goes to loadFromMemory. Without a saveAsFileName the screen's own
     * childItems are parsed. Any text left in the search box and an active favourites view are
     * then reapplied, and layoutMenu runs last.
     */
    @Override
    public void onResume() {
		
    	super.onResume();
    	BT_debugger.showIt(fragmentName + ":onResume");
    	BT_debugger.showIt("saveasfilename is :" + saveAsFileName);
    	if (!didCreate && didLoadData){
    		BT_debugger.showIt("didn't didcreate and didload");
    		parseScreenData("");
    	}
    	else if (saveAsFileName.length() > 1){
    		BT_debugger.showIt("save as filename length > 1");
    		
    		if (isOnline()){
    			
    			BT_debugger.showIt("says we are online");
    			boolean fileExists = BT_fileManager.doesCachedFileExist(saveAsFileName);
    			
    			// While the download is in progress, the layoutMenu call at the end of onResume
    			// lays out whatever childItems holds, which is empty right after onCreateView.
    			if (fileExists == false){
    				BT_debugger.showIt("file doesn't exist  in cache");
    				refreshScreenData();
    				BT_strings.setPrefString("dbFileName", saveAsFileName);
    		    	BT_strings.setPrefString("dbFileURL", dataURL);
    			}
    			else
    			{
    				loadFromMemory();
    			}
    		}
    		else
    		{
    			BT_debugger.showIt("not online");
    			loadFromMemory();
    		}
    	}
    	else
    	{
    		parseScreenData("");
    		
    	}
    	
    	if (!this.searchText.equals("")){
    		String searchText = this.searchText;
    	}
    	// Text left in the search box, for example after coming back from a screen opened from
    	// search results, filters the freshly loaded items again.
    	String tmpSearchText = inputSearch.getText().toString();
    	BT_debugger.showIt("this is inputsearch: "+ inputSearch);
    	BT_debugger.showIt("this is input search text : " + inputSearch.getText().toString());
    	if (tmpSearchText.equals("")){
    		BT_debugger.showIt("search text is blank");
    	}
    	else{
    		BT_debugger.showIt("search text is not blank");
    		
    		try {
    			doSearch(true, tmpSearchText);
    			
    		}
    		catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
    	}
    	// Favourites are reapplied after any search, so when both are active the favourites list
    	// is what stays on screen.
    	if (favesActive == true)
    	{
    		doFaves();
    	}
    	
    	// Runs even though parseScreenData and redoScreen already lay out the menu, so the table
    	// or adapter is rebuilt from the final childItems.
    	layoutMenu();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	
    	super.onStop();
    	
    	// Make sure that our download thread(s) is/are stopped
    	// setThreadRunning(false) here also posts the overlay-hide message.
    	if (downloadScreenDataWorker != null){
    		downloadScreenDataWorker.setThreadRunning(false);
    	}
    	
    }
    
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();
    }
    
    /**
     * Makes the header visible, swaps in the image and fades it in over 500 ms.
     * onConfigurationChanged calls this with myHeaderImageDrawable, so a null drawable clears the
     * image while the view stays visible.
     */
    public void setHeaderDrawable(Drawable image) {
		// shows the "new" drawable - animated
		BT_debugger.showIt(fragmentName + ":setHeaderDrawble");
		headerImageView.setVisibility(View.VISIBLE);
		
		try {
			headerImageView.setImageDrawable(image);
			headerImageView.invalidate();
			
		} catch(Exception ex) {
			BT_debugger.showIt(fragmentName + ":setHeaderDrawble EXCEPTION " + ex.toString());
		}
		
		//fade in header image animation
		Animation fadeAnimation = new AlphaAnimation (0.0f, 1.0f);
		fadeAnimation.setDuration(500);
		headerImageView.startAnimation(fadeAnimation);
		
	}
    
    
    /**
     * Records landscape or portrait on the root device, which layoutMenu reads to double the
     * columns in landscape. It then redraws the header and rebuilds the menu. The header
     * container's height is not recomputed here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	//Check if the app is running landscape or portrait.
		//Note this doesn't pick up device rotations by 180 deg.
		switch (newConfig.orientation){
			
			
		case Configuration.ORIENTATION_LANDSCAPE:
			community2go_appDelegate.rootApp.getRootDevice().updateDeviceOrientation("landscape"); // we're in landscape mode
			BT_debugger.showIt(fragmentName +  ": orientation change to landscape");
			break;
		
			
		case Configuration.ORIENTATION_PORTRAIT:
			// we're in portrait mode
			community2go_appDelegate.rootApp.getRootDevice().updateDeviceOrientation("portrait");
			BT_debugger.showIt(fragmentName +  ": orientation change to portrait");
			break;
		
			
		case Configuration.ORIENTATION_UNDEFINED:
			// unknown orientation is treated as portrait
			community2go_appDelegate.rootApp.getRootDevice().updateDeviceOrientation("portrait");
			break;
		
		default:
			break;
			
		}
		
		setHeaderDrawable(myHeaderImageDrawable);  // no need to download it again

		layoutMenu();
		
}
    
    /**
     * Handles taps on grid buttons. The view id is the button's index, so it selects both the item
     * and its box. A loadScreenWithItemId of none ends the tap with no effect. Otherwise the
     * target is looked up by item id, then by nickname, then built from the item's
     * loadScreenObject; an alert is shown if none is found.
     */
    @Override
    public void onClick(View view) {
    	
    	BT_debugger.showIt(fragmentName + ":button clicked");
    	
    	int buttonIndex = view.getId();
    	BT_item tappedItem = childItems.get(buttonIndex);
    	
    	String loadScreenWithItemId = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithItemId", "");
		String loadScreenWithNickname = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithNickname", "");
		
		if (!loadScreenWithItemId.equalsIgnoreCase("none")){
			
			// Fades the tapped box from 0.3 to full opacity over 500 ms as touch feedback, and
			// keeps the end state.
			RelativeLayout b = buttonBoxes.get(view.getId());
			  
			// Opacity animation
			AlphaAnimation alphaFade = new AlphaAnimation(0.3f, 1.0f);
			alphaFade.setDuration(500);    // in milliseconds
			alphaFade.setFillAfter(true);
			b.startAnimation(alphaFade);
			
			BT_item tapScreenLoadObject = null;
			
			// Only an itemId longer than one character is looked up; a shorter value falls through
			// to the nickname.
			if (loadScreenWithItemId.length() > 1 && !loadScreenWithItemId.equalsIgnoreCase("none")) {
				
				tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
				if (tapScreenLoadObject != null) {
					JSONObject jsonObject = tapScreenLoadObject.getJsonObject();  // set a JSONObject
					
					try {
						String childString = jsonObject.get("childItems").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			} 
			else if(loadScreenWithNickname.length() > 1) {
				BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\"");
				tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
			}
			else {
				// Read the item's loadScreenObject property
				try {
					// A loadScreenObject gives an inline target. Its itemId, itemNickname and
					// itemType are copied onto a new BT_item, whose JSON is the object itself.
					JSONObject obj = tappedItem.getJsonObject();
					if (obj.has("loadScreenObject")){
						BT_debugger.showIt(fragmentName + ":handleItemTap button loads screen object configured with JSON object.");
						JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject");
		    			tapScreenLoadObject = new BT_item();
		    			if (tmpLoadScreen.has("itemId")) tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId"));
		    			if (tmpLoadScreen.has("itemNickname")) tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname"));
		    			if (tmpLoadScreen.has("itemType")) tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
		    			if (obj.has("loadScreenObject")) tapScreenLoadObject.setJsonObject(tmpLoadScreen);
					}
				} catch (Exception e) {					
					BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
					
				}
			}
			
			// Go load the screen-object tied to this button!!!
			if (tapScreenLoadObject != null){
				loadScreenObject(tappedItem, tapScreenLoadObject);
				
			} else {
				BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
				showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
			}
		}
    	
    }
    
    /**
     * Rebuilds whatever view shows childItems. The list layout gets a new click listener and a new
     * ChildItemAdapter on each call, since the adapter reads childItems live. The button layout
     * rebuilds the whole table: rows of cols buttons, where cols is buttonsPerRow doubled in
     * landscape, followed by three blank spacer rows. Both paths end with hideProgress.
     */
    public void layoutMenu(){
    	
    	if (isListLayout){
    		
    		
    		AdapterView.OnItemClickListener thelistItemClickHandler = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					
					
					selectedIndex = position;
			    	BT_item tappedItem = childItems.get(position);
			    							
					//Read data for what happens on click, and react accordingly
			    	String loadScreenWithItemId = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithItemId", "");
					String loadScreenWithNickname = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithNickname", "");
					
					if (!loadScreenWithItemId.equalsIgnoreCase("none")){
						
						BT_item tapScreenLoadObject = null;
						
						if (loadScreenWithItemId.length() > 1 && !loadScreenWithItemId.equalsIgnoreCase("none")) {
							BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\"");
							tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
						} 
						else if(loadScreenWithNickname.length() > 1) {
							BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\"");
							tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
						}
						else {
							// Read the item's loadScreenObject property
							try {
								JSONObject obj = tappedItem.getJsonObject();
								if (obj.has("loadScreenObject")){
									BT_debugger.showIt(fragmentName + ":handleItemTap button loads screen object configured with JSON object.");
									JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject");
					    			tapScreenLoadObject = new BT_item();
					    			if (tmpLoadScreen.has("itemId")) tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId"));
					    			if (tmpLoadScreen.has("itemNickname")) tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname"));
					    			if (tmpLoadScreen.has("itemType")) tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
					    			if (obj.has("loadScreenObject")) tapScreenLoadObject.setJsonObject(tmpLoadScreen);
								}
							} catch (Exception e) {					
								BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
								
							}
						}
						
						// Go load the screen-object tied to this button!!!
						if (tapScreenLoadObject != null){
							loadScreenObject(tappedItem, tapScreenLoadObject);
							
						} else {
							BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
							showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
						}
					}
				}
			}; 
			myListView.setOnItemClickListener(thelistItemClickHandler);
								
			// Add childItemAdapter
			childItemAdapter = new ChildItemAdapter();
			// A fresh adapter makes the list re-query getCount and getView against the current
			// childItems.
			myListView.setAdapter(childItemAdapter);
			myListView.invalidate();
    		
    	}
    	
		else
		{
	
		BT_debugger.showIt(fragmentName + ":layoutButtons");
	
		
		// The favourites button label follows favesActive here, in the same way as in redoScreen.
		if (favesActive == true)
    	{
	    	favesButton.setText("Return");
    	}
		else
		{
			favesButton.setText("Favourites");
		}
		
		
		Display display = ((WindowManager) community2go_appDelegate.getApplication()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int deviceWidth = display.getWidth();
        
        BT_debugger.showIt(fragmentName + ":Device width in Layout Buttons is " + deviceWidth);
		
						
		// Clearing restarts all three lists at index 0, which getButton needs:
		// buttonSquares.add(index, ...) fails unless the list already holds exactly index entries.
		buttonBoxes.clear();
		buttonSquares.clear();
		buttonImages.clear();
		
		RelativeLayout buttonBox;
		int left;
		int numButtons;
		numButtons = childItems.size();
		
		// More than 5 items with one button per row switch to two per row. This changes the field,
		// so the change lasts for later layouts.
		if (numButtons > 5 && buttonsPerRow == 1)
			buttonsPerRow = 2;
		
		if (buttonsPerRow > 1)
			buttonWidth = 100;
		
		// For Table Layout we need a TableRow
		TableRow tr;
		android.view.ViewGroup.LayoutParams trLp =  new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		tableLayout.setPadding(0, buttonPadding, 0, 0);
		tableLayout.removeAllViews();
		int cols;
		boolean usingTable = true;
		int tmpRowCounter = 0;
		
		
		// cnt advances only inside the column loop, so each outer pass places up to cols items; 7
		// items in 3 columns give rows of 3, 3 and 1.
		for (int cnt=0;cnt<numButtons;){
			
			double percent;
			double percentOfDeviceWidth;
			if (community2go_appDelegate.rootApp.getRootDevice().getDeviceOrientation().equalsIgnoreCase("landscape")){
				
				cols = buttonsPerRow * 2;
				// Column width is the device width minus cols + 1 paddings, split evenly. On a
				// 1080 px wide display with 3 per row and padding 5, that gives (1080 - 35) / 6 =
				// 174 px in landscape and (1080 - 20) / 3 = 353 px in portrait.
				buttonSize = ((deviceWidth - (buttonPadding * ((buttonsPerRow * 2) + 1))) ) / (buttonsPerRow * 2);
				BT_debugger.showIt(fragmentName + "This is landscape and buttonSize is" + buttonSize+ " The deviceWidth is " + deviceWidth );
				
				if (cols > 1)
					buttonWidth = 100;
			}
			else
			{
				cols = buttonsPerRow;
				
				buttonSize = (deviceWidth - (buttonPadding * (buttonsPerRow + 1)) ) / buttonsPerRow;
				
				if (cols > 1)
					buttonWidth = 100;
			}
			
			percent = 0;
			// A single column can be narrower. A buttonWidth of 80 on 1080 px gives a width of 864
			// and, below, a left offset of (1080 - 864) / 2 = 108. At 100, percent stays 0, so a
			// single 1070 px column gets an offset of (1080 - 1070) / 2 = 5.
			if (buttonWidth != 100){
				percent = buttonWidth  / 100D; // Convert to Double
				percentOfDeviceWidth = (percent * deviceWidth);
				buttonSize = (int)percentOfDeviceWidth;
			}
			 
			 left = buttonPadding;
			
			 if( percent < 1 && cols < 2 ){ 
					// use a left offset so a partial width button appears centered
					left = (deviceWidth-buttonSize)/2;
			 }
			 
			 tr = null;

			// tmpRowCounter wraps to 0 on reaching cols, so it is below cols at every check. Each
			// outer pass therefore starts a new TableRow, and tr is set before any button is added
			// to it.
			if (usingTable && tmpRowCounter < cols) {
				BT_debugger .showIt("in if statement");
				tr = new TableRow(this.getActivity());
				tr.setLayoutParams(trLp);
				tr.setPadding(0, 0, buttonPadding, buttonPadding);
			}
			 tmpRowCounter++;
			 if (tmpRowCounter >= cols) {
				 tmpRowCounter = 0;
			 }
			 
			 // Button Loop Here
			 
			 for(int c= 0;c<cols;c++){
			 
				if(cnt<numButtons) {
					
					// getButton receives the column width plus the left offset as its minimum
					// width. The offset is then applied as left padding, which is how a narrow
					// single button ends up centred. The row cell is buttonPadding taller than the
					// button.
					buttonBox = getButton(childItems.get(cnt),cnt,left+buttonSize,buttonHeight,0,0);
					buttonBox.setPadding(left, 0, 0, 0);
					buttonBoxes.add(buttonBox);
					tr.addView(buttonBox, buttonSize+left, buttonHeight+buttonPadding);
					
					cnt++;	
				}
		  } //column loop
		  
			tableLayout.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
		        		TableLayout.LayoutParams.WRAP_CONTENT));

			
		}
		
		// For Table Layout Only: add empty spacer rows at the bottom
		if (usingTable){
		
			// Three empty square rows of buttonSize add blank space below the last row of buttons.
			for (int t=0;t<3;t++){
				tr = new TableRow(this.getActivity());
				tr.setPadding(0, 0, 0, 0);
				buttonBox = new RelativeLayout(this.getActivity());				
		        buttonBox.setMinimumWidth(buttonSize);
		        buttonBox.setMinimumHeight(buttonSize);
				tr.addView(buttonBox, buttonSize, buttonSize);
				tableLayout.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
		        		TableLayout.LayoutParams.WRAP_CONTENT));
			}
			
			tableLayout.invalidate();
		}
	}
		// hideProgress runs after either layout, including when onResume lays out before a
		// download has finished.
		hideProgress();
    }
    
        
    /**
     * Builds one grid button. A RelativeLayout holds a rounded coloured square, the square holds a
     * transparent Button whose id is buttonIndex, and an auto-resizing title of up to two lines is
     * added when titleText is set. The square's size comes from the buttonSize field and the
     * buttonHeight argument; the buttonWidth argument sets the minimum and maximum widths.
     */
    public RelativeLayout getButton(BT_item buttonJSON,int buttonIndex,int buttonWidth,int buttonHeight,int buttonPadding,int addHeight){
    		
	    String titleText = BT_strings.getJsonPropertyValue(buttonJSON.getJsonObject(), "titleText", "");  // get the titleText property or empty string
		 
		// each button container is a relativelayout
		 
		 if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
		 }
		
		RelativeLayout buttonBox = new RelativeLayout(this.getActivity());
				
		RelativeLayout bgColor = new RelativeLayout(getActivity());
		
		RelativeLayout.LayoutParams layPar = new RelativeLayout.LayoutParams(buttonSize, buttonHeight);
		layPar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		// Every square uses buttonDefaultBackgroundColor; the local name shadows the field of the
		// same name. A colour that fails to parse is logged, and the drawable keeps the colour
		// from its resource.
		String buttonBackgroundColor = buttonDefaultBackgroundColor;
		
		bgColor.setBackgroundResource(R.drawable.rounded_corner);
		// The cast relies on R.drawable.rounded_corner inflating to a GradientDrawable, which is
		// what allows setColor and setCornerRadius.
		GradientDrawable drawable = (GradientDrawable) bgColor.getBackground();
		
		try {
			int colorNo = BT_color.getColorFromHexString(buttonBackgroundColor);
			drawable.setColor(colorNo);//fill bg color
			
		} catch (Exception e) {
			BT_debugger.showIt("exception setting button background color");
		}
		
		drawable.setCornerRadius(cornerRadius);
		buttonBox.addView(bgColor, layPar);
		
		buttonBox.setMinimumHeight(buttonHeight);
		buttonBox.setMinimumWidth(buttonWidth);
		
		Button b = new Button(this.getActivity());
		b.setBackgroundColor(Color.TRANSPARENT);
		
		// The id is the index into childItems and buttonBoxes that onClick reads back.
		b.setOnClickListener(this);
		b.setId(buttonIndex);
		b.setMinimumWidth(buttonWidth);
		b.setMinimumHeight(buttonHeight);
		b.setMaxHeight(buttonHeight);
		b.setMaxWidth(buttonWidth);
		
		buttonSquares.add(buttonIndex, bgColor);
		
		if(titleText.length() > 0){
			TextView t;
			t = new AutoResizeTextView(this.getActivity());
			t.setHeight(buttonHeight);
			t.setWidth(buttonWidth);
			t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); // or Gravity.CENTER
			t.setTextColor(BT_color.getColorFromHexString(buttonLabelFontColor));
			t.setTextSize(buttonLabelFontSize);
			t.setMaxLines(2);
			t.setText(titleText);				
			
			buttonBox.addView(t);
		}
		
		//add opacity
		if(buttonOpacity > 0){
			// The square fades from opaque to buttonOpacity / 100 and stays there. The Button is
			// added to the square, so it fades with it; the title, added to the outer box, does
			// not.
			double useAlpha = buttonOpacity / 100D;  // this is alpha value 1 = > 100, 0.1 => fully transparent
			Animation opacityAnimation = new AlphaAnimation( 1f, (float)useAlpha );
			// keep the final opacity after the animation ends
			opacityAnimation.setFillAfter(true);
			bgColor.startAnimation(opacityAnimation);                      
		}
		
		// Add the SubView
		bgColor.addView(b);
		return buttonBox;
		
	}
    
    
    /////////////////// START PARSETHEDATA ///////////////////
        		
		public void parseScreenData(String theJSONString){
			
			// An empty argument takes childItems from the screen's own config; otherwise the
			// string must be a JSON object, and its childItems array is used. Each entry becomes a
			// BT_item carrying its JSON, and is kept only when its platform is Android or both
			// (case-insensitive, defaulting to both). Any exception is logged, leaving childItems
			// empty or partly filled. didLoadData is then set and layoutMenu runs.
			BT_debugger.showIt(fragmentName + ":parseScreenData");
			
			try {
				JSONArray items;
				JSONObject raw;
				items = null;
				// Clearing first means a parse failure below shows an empty menu rather than the
				// previous items.
				childItems.clear(); // get rid of all previous data so we can refresh this page.
				
				if (theJSONString.length() < 1){
					
					BT_debugger.showIt("json string empty, looking for child items in config file");
					if (screenData.getJsonObject().has("childItems")){
						
						BT_debugger.showIt("child items found in the string");
						items = screenData.getJsonObject().getJSONArray("childItems");
					}
					
				}
				else
				{					
					raw = new JSONObject(theJSONString);
					if (raw.has("childItems")) items = raw.getJSONArray("childItems");
				}
				
				// Now parse the 'items' for each item:
				//    itemId,itemNickname,itemType,titleText,descriptionText,iconName + iconURL,
				//    loadScreenWithItemId, loadScreenWithNickname, loadScreenObject, transitionType
				
				if (items != null) {
					for(int i = 0; i < items.length(); i++){
						
						JSONObject tmpJson = items.getJSONObject(i); // then read the properties of this item
						
						BT_item tmpItem = new BT_item();
						if (tmpJson.has("itemId")) tmpItem.setItemId(tmpJson.getString("itemId"));
						if (tmpJson.has("itemType")) tmpItem.setItemType(tmpJson.getString("itemType"));
						
						tmpItem.setJsonObject(tmpJson);
											
						//Read the platform for this JSON Object and determine if this Object is OK for Android
						String platform = BT_strings.getJsonPropertyValue(tmpJson, "platform", "both");
						if(platform.equalsIgnoreCase("Android") || platform.equalsIgnoreCase("both")){ // e.g. "Android", "iOS", "both" (the default)
							childItems.add(tmpItem);
						}
							
					}
					
					// save the first screens items. Only if working with db file.
					if(!(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "").equals(""))){
							BT_debugger.showIt("saving first screen items");
						        	// Copied so that the later clear calls on childItems, which
						        	// doSearch and doFaves make before they rebuild, do not empty
						        	// this snapshot.
						        	firstScreenItems = new ArrayList<BT_item>(childItems);
					}
					
				} else {
					BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
				}
						
			} catch (Exception e) {
				BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
			}
			
			AdapterView.OnItemClickListener thelistItemClickHandler = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
										
			    	BT_item tappedItem = childItems.get(position);
			    							
					//Read data for what happens on click, and react accordingly
					String stringTitleText = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "titleText", "");
			    	String loadScreenWithItemId = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithItemId", "");
					String loadScreenWithNickname = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithNickname", "");
					
					if (!loadScreenWithItemId.equalsIgnoreCase("none")){
						
						BT_item tapScreenLoadObject = null;
						
						if (loadScreenWithItemId.length() > 1 && !loadScreenWithItemId.equalsIgnoreCase("none")) {
							BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\"");
							tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
						} 
						else if(loadScreenWithNickname.length() > 1) {
							BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\"");
							tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
						}
						else {
							// Read the item's loadScreenObject property
							try {
								JSONObject obj = tappedItem.getJsonObject();
								if (obj.has("loadScreenObject")){
									BT_debugger.showIt(fragmentName + ":handleItemTap button loads screen object configured with JSON object.");
									JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject");
					    			tapScreenLoadObject = new BT_item();
					    			if (tmpLoadScreen.has("itemId")) tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId"));
					    			if (tmpLoadScreen.has("itemNickname")) tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname"));
					    			if (tmpLoadScreen.has("itemType")) tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
					    			if (obj.has("loadScreenObject")) tapScreenLoadObject.setJsonObject(tmpLoadScreen);
								}
							} catch (Exception e) {					
								BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
								
							}
						}
						
						// Go load the screen-object tied to this button!!!
						if (tapScreenLoadObject != null){
							loadScreenObject(tappedItem, tapScreenLoadObject);
							
						} else {
							BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
							showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
						}
					}
				}
			}; 
			// Set even when parsing failed, so onResume's first branch can still apply later.
			didLoadData = true;
			
			layoutMenu();
		}
		
		
		
		/**
		 * Shows progress, then starts DownloadScreenDataWorker when dataURL is longer than 1
		 * character. It has to run on the UI thread, because setThreadRunning(true) touches
		 * progressBarHolder. The worker's handler later parses the result and lays out the menu.
		 * It is called from onResume when no cache file exists, and from the refresh menu item.
		 */
		public void refreshScreenData(){		
			
			BT_debugger.showIt(fragmentName + ":refreshScreenData");
			
			showProgress(null, null);
			
			// Start Thread to download the data!
					
			if (dataURL.length() > 1) {
				
				// The thread downloads the data, then the downloadScreenDataHandler parses it and lays out the menu.
				downloadScreenDataWorker = new DownloadScreenDataWorker();
									
				downloadScreenDataWorker.setDownloadURL(dataURL);
				downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
				downloadScreenDataWorker.setThreadRunning(true);
				
				downloadScreenDataWorker.start();
			}
			else 
			{
				BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
			}
			
		}
		
		/**
		 * Rebuilds the menu from a search. Empty text restores the normal items: a copy of
		 * firstScreenItems when the screen has a dataURL, otherwise the config's childItems
		 * without the platform filter that parseScreenData applies. Other text builds one
		 * BT_menuItem per matching screen, whose loadScreenWithItemId opens that screen and whose
		 * title is the screen's navBarTitleText. Matching is a case-insensitive substring test, so
		 * news matches Local News.
		 */
		public void doSearch(boolean databaseOnly, String searchText) throws JSONException{
			
			// Cancel becomes visible for any non-empty search and is hidden again when the text is
			// empty.
			cancelButton.setVisibility(View.VISIBLE);
			if (searchText.equals("")){
				// empty search: restore the original menu
				cancelButton.setVisibility(View.INVISIBLE);
				
	    		childItems.clear();
	    		JSONArray items;
	    		items = new JSONArray();
	    		
	    		try {
	    			
	    			BT_debugger.showIt("this is the data url property : " + BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", ""));
	    			if (!(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "").equals(""))){
	    				
	    				BT_debugger.showIt("redoing the screen with the firstscreenitems");
	    				redoScreen(new ArrayList<BT_item>(firstScreenItems));
	    			}
	    			else
	    			{
	    				// getJSONArray throws when the config has no childItems. The exception is
	    				// printed, childItems stays empty, and the screen is not laid out again.
	    				items = screenData.getJsonObject().getJSONArray("childItems");
	    				BT_debugger.showIt("search text blank, getting screen object data : " + screenData.getJsonObject());
	    				if (items != null) {
	    					for(int i = 0; i < items.length(); i++){
	    						
	    						JSONObject tmpJson = items.getJSONObject(i); // then read the properties of this item
	    						
	    						BT_item tmpItem = new BT_item();
	    						if (tmpJson.has("itemId")) tmpItem.setItemId(tmpJson.getString("itemId"));
	    						if (tmpJson.has("itemType")) tmpItem.setItemType(tmpJson.getString("itemType"));
	    						
	    						tmpItem.setJsonObject(tmpJson);
	    											
	    						childItems.add(tmpItem);
	    							
	    					}
	    					
	    					redoScreen(childItems);
	    	    		}
	    			}
	    						    			    			
				} catch (JSONException e) {
					e.printStackTrace();
				}
					
			}
			else if (searchScope.equals("1")){
				
				// Scope 1 reads the screenArray preference that downloadScreenDataHandler stores,
				// which holds the raw downloaded screens; the default of [] yields no results.
				SharedPreferences settings = getActivity().getSharedPreferences("preferencename", Context.MODE_PRIVATE);
				 
				 //the JSON Array to hold the screens from the downloaded db file - used to search on all text in the app
				 JSONArray screenJSonArray;
				 
				 //the arraylist to hold BT_item for all screens in the app
				 ArrayList<BT_item> screenItems = new ArrayList<BT_item>();
				 
				 //arraylist to hold BT_item for all screens that contain words searched for
				 ArrayList<BT_item> searchedItems = new ArrayList<BT_item>();			 
				 
				 try {
					 screenJSonArray = new JSONArray(settings.getString("screenArray", "[]"));
					 
					 BT_debugger.showIt("screenjsonarray length is : " + screenJSonArray.length());
					 
					 for (int i=0; i < screenJSonArray.length(); i++)
					 {
						 JSONObject tmpObject = screenJSonArray.getJSONObject(i);
						 
						 // An entry without itemId or navBarTitleText throws here. That abandons
						 // the whole search and leaves the current menu as it was.
						 BT_item tmpItem = new BT_item();
						 
						 //set the itemid 
						 tmpItem.setItemId(tmpObject.getString("itemId"));
						 
						 //set the item type to bt_menuitem so we can use the regular code to load screen stuff if the buttons are used.
						 tmpItem.setItemType("BT_menuItem");
						 
						 //create a new json object to set the jsonobject of the new bt_item
						 JSONObject menuItemVars = new JSONObject();
						 //always set to search, as this is just used for the title so we can display it at load time
						 menuItemVars.put("navBarTitleText", "Search");
						 //set the screen item id to load screen with
						 menuItemVars.put("loadScreenWithItemId", tmpObject.getString("itemId"));
						 
						 //set the title to the nav bar title text of the screen
						 menuItemVars.put("titleText", tmpObject.getString("navBarTitleText"));
						 
						 
						 //add the json object to the new bt_item
						 tmpItem.setJsonObject(menuItemVars);
						 
						 //add the new bt_item to the array list
						 screenItems.add(tmpItem);
					 }
					 
					 // start looping through all the screens
					for (int index = 0; index < screenItems.size(); index++){
						
						String searchingontext = screenItems.get(index).getJsonObject().getString("titleText");
						
						//any of the screens that contain the words we are searching for get added to the list of screens we actually load 
						if (searchingontext.toLowerCase().contains(searchText.toLowerCase())){
							searchedItems.add(screenItems.get(index));
						}
					}
					
					redoScreen(searchedItems);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				
				BT_debugger.showIt("doing search on whole app");
				
				//the arraylist to hold BT_item for all screens that contain words searched for
				ArrayList<BT_item> searchedItems = new ArrayList<BT_item>();
				
				//the arraylist to hold all the screens
				ArrayList<BT_item> allScreens = community2go_appDelegate.rootApp.getScreens();
				
				// The whole-app scope searches every screen that rootApp holds. It uses
				// navBarTitleText, falling back to the item nickname when the screen's JSON lacks
				// that key.
				for (BT_item tmpItem: allScreens)
				{
					BT_debugger.showIt("in array of screens");
					 
		    		// String variable to hold the text value of the current screen
		    		String searchingontext;
		    		try {
		    			
		    			//search text is the navBarTitleText property of the screen
		    			searchingontext = tmpItem.getJsonObject().getString("navBarTitleText");
		    			
		    		} catch (JSONException e) {
		    			searchingontext = tmpItem.getItemNickname();
		    			e.printStackTrace();
		    		}
		    		
		    		BT_debugger.showIt("searching on text = " + searchingontext);
		    		
		    		if (searchingontext.toLowerCase().contains(searchText.toLowerCase())){

		    			BT_item newMenuItem = new BT_item();
		    			
		    			//get the item id from the object, so when a button is tapped we action the open screen
		    			newMenuItem.setItemId(tmpItem.getItemId());
		    			
		    			
		    			//Force the item type to be bt menu item so we can programatically display the json button as it normally would be
		    			newMenuItem.setItemType("BT_menuItem");
		    			
		    			//create a new json object to set the jsonobject of the new bt_item
		    			JSONObject tmpItemJSON = new JSONObject();
						 
						//set the screen item id to load screen with
		    			tmpItemJSON.put("loadScreenWithItemId", tmpItem.getItemId());
						 
						//set the title to the nav bar title text of the screen
						tmpItemJSON.put("titleText", searchingontext);
		    			
						//add the json to the new bt_item
		    			newMenuItem.setJsonObject(tmpItemJSON);
		    			
		    			//add the new bt_item to the array list
		    			searchedItems.add(newMenuItem);
		    			
		    		}
				}
				
				BT_debugger.showIt("redoing screen with searched items");		
				redoScreen(searchedItems);
				
			}
			
		}
		
		/**
		 * With favesActive set, reads the favesArray preference, a JSON array of objects with
		 * itemId and titleText, and shows one BT_menuItem per entry that opens that screen. An
		 * empty array shows an alert and clears favesActive without rebuilding. With favesActive
		 * clear, restores the normal items in the same way as an empty search.
		 */
		public void doFaves(){
			SharedPreferences settings = getActivity().getSharedPreferences("preferencename", Context.MODE_PRIVATE);
			JSONArray favesJSonArray;
			ArrayList<BT_item> faveItems = new ArrayList<BT_item>();
			
			if (favesActive == true)
			{
				BT_debugger.showIt("in dofaves, favesActive = true");
				
				 try {
					 favesJSonArray = new JSONArray(settings.getString("favesArray", "[]"));
					 
					 
					 if (favesJSonArray.length() == 0){
						 
						 showAlert("Favourites","You don't have any favourites saved");
						 favesActive = false;
						 
					 }
					 else
					 {
					 
							 // A favourite missing itemId or titleText throws and abandons the
							 // whole list; the menu is left unchanged and favesActive stays set.
							 for (int i=0; i < favesJSonArray.length(); i++)
							 {
								 JSONObject tmpObject = favesJSonArray.getJSONObject(i);
								 
								 BT_item tmpItem = new BT_item();
								 tmpItem.setItemId(tmpObject.getString("itemId"));
								 tmpItem.setItemType("BT_menuItem");
								 
								 JSONObject menuItemVars = new JSONObject();
								 menuItemVars.put("navBarTitleText", "Favourites");
								 menuItemVars.put("loadScreenWithItemId", tmpObject.getString("itemId"));
								 menuItemVars.put("titleText", tmpObject.getString("titleText"));
								 
								 
								 tmpItem.setJsonObject(menuItemVars);
								 
								 faveItems.add(tmpItem);
								 
								 }
							 
							 redoScreen(faveItems);
					 }
				 }
						 
						 
				 catch (JSONException e) {
			          e.printStackTrace();
			      }
			}
			else
			{
				BT_debugger.showIt("favesActive = false, showing normal list");
				
				childItems.clear();
	    		JSONArray items;
	    		items = new JSONArray();
	    		
	    		try {
	    			
	    			BT_debugger.showIt("this is the data url property : " + BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", ""));
	    			if (!(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "").equals(""))){
	    				
	    				BT_debugger.showIt("redoing the screen with the firstscreenitems");
	    				redoScreen(new ArrayList<BT_item>(firstScreenItems));
	    			}
	    			else
	    			{
	    				items = screenData.getJsonObject().getJSONArray("childItems");
	    				BT_debugger.showIt("search text blank, getting screen object data : " + screenData.getJsonObject());
	    				if (items != null) {
	    					for(int i = 0; i < items.length(); i++){
	    						
	    						JSONObject tmpJson = items.getJSONObject(i); // then read the properties of this item
	    						
	    						BT_item tmpItem = new BT_item();
	    						if (tmpJson.has("itemId")) tmpItem.setItemId(tmpJson.getString("itemId"));
	    						if (tmpJson.has("itemType")) tmpItem.setItemType(tmpJson.getString("itemType"));
	    						
	    						tmpItem.setJsonObject(tmpJson);
	    											
	    						childItems.add(tmpItem);
	    							
	    					}
	    					
	    					redoScreen(childItems);
	    	    		}
	    			}
	    						    			    			
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		}
		
		/**
		 * Swaps in the given list by reference, without copying, so callers may pass childItems
		 * itself. It then updates the favourites label and calls layoutMenu to rebuild the view
		 * from the new list.
		 */
		public void redoScreen(ArrayList<BT_item> newItems){
		    		
				childItems = newItems; // replace all previous data so we can refresh this page.
			
			if (favesActive == true)
	    	{
		    	favesButton.setText("Return");
	    	}
			else
			{
				favesButton.setText("Favourites");
			}
			
			AdapterView.OnItemClickListener thelistItemClickHandler = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
										
			    	BT_item tappedItem = childItems.get(position);
			    							
					//Read data for what happens on click, and react accordingly
					String stringTitleText = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "titleText", "");
			    	String loadScreenWithItemId = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithItemId", "");
					String loadScreenWithNickname = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithNickname", "");
					
					if (!loadScreenWithItemId.equalsIgnoreCase("none")){
						
						BT_item tapScreenLoadObject = null;
						
						if (loadScreenWithItemId.length() > 1 && !loadScreenWithItemId.equalsIgnoreCase("none")) {
							BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\"");
							tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
						} 
						else if(loadScreenWithNickname.length() > 1) {
							BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\"");
							tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
						}
						else {
							// Read the item's loadScreenObject property
							try {
								JSONObject obj = tappedItem.getJsonObject();
								if (obj.has("loadScreenObject")){
									JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject");
					    			tapScreenLoadObject = new BT_item();
					    			if (tmpLoadScreen.has("itemId")) tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId"));
					    			if (tmpLoadScreen.has("itemNickname")) tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname"));
					    			if (tmpLoadScreen.has("itemType")) tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
					    			if (obj.has("loadScreenObject")) tapScreenLoadObject.setJsonObject(tmpLoadScreen);
								}
							} catch (Exception e) {					
								BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
								
							}
						}
						
						// Go load the screen-object tied to this button!!!
						if (tapScreenLoadObject != null){
							loadScreenObject(tappedItem, tapScreenLoadObject);
							
						} else {
							BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
							showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
						}
					}
				}
			    }; 
			    
			    layoutMenu();
	}
	
    ///////////////// Child Item Adapter //////////////////
	
	private class ChildItemAdapter extends BaseAdapter
	{ 
	  
	  /**
	   * The chevron drawables are loaded whenever a new row view is inflated, and all rows share
	   * them.
	   */
	  Drawable chevron_detailsDrawable = null;
	  Drawable chevron_arrowDrawable = null;
	  
	  /**
	   * These fields are reassigned from the row view on every getView call and hold no per-row
	   * state between calls.
	   */
	  TextView titleView = null;
	  TextView descriptionView = null;
	  ImageView iconView = null;
	  ImageView indicatorView = null;
	  
    public int getCount() {
      return childItems.size();
    }

    /**
     * Positions from 0 to getCount() - 1 return the item; the extra check returns null for a
     * position equal to the size instead of throwing.
     */
    public Object getItem(int position) {
      return position == childItems.size() ? null : childItems.get(position);
    }

    public long getItemId(int position) {
      return position == childItems.size() ? -1 : childItems.get(position).getItemIndex();
    }

    /**
     * Reuses convertView when one is given, otherwise inflates a row. It then resets the text,
     * icon and indicator from the item on every call, so recycled rows do not keep a previous
     * item's content.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;
      
      BT_item tmpItem  = childItems.get(position);
      
      //Read all the JSON properties/data-members we handle for this item
      String titleText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", "");
	  String descriptionText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "descriptionText", "");
	  String transitionType = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "transitionType", ""); // e.g. Push, Modal, Popup, Up, Down, etc.
	  
	  // none hides the indicator, details shows the details chevron, and any other value shows the
	  // arrow chevron.
	  String rowAccessoryType = BT_strings.getStyleValueForScreen(tmpItem, "rowAccessoryType", "none");
      
   // Initialise if we haven't created it yet
      if (rowView == null) {
        
        chevron_detailsDrawable = BT_fileManager.getDrawableByName("bt_chevron_details.png");
        chevron_arrowDrawable =  BT_fileManager.getDrawableByName("bt_chevron_arrow.png");
      
      
        LayoutInflater inflater = (LayoutInflater) community2go_appDelegate.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.ew_dbmenu_row, parent, false);

        
      }
      
   // get / creates all sub-views
		titleView = (TextView) rowView.findViewById(R.id.titleView);
		descriptionView = (TextView) rowView.findViewById(R.id.descriptionView);
		iconView =  (ImageView) rowView.findViewById(R.id.iconView);
		indicatorView =  (ImageView) rowView.findViewById(R.id.indicatorView);
		
		// Set the tag for the itemId of the BT_Item it contains. We use this for hit-detection
		rowView.setTag(tmpItem);
		
		// Update view:
		if(listBackgroundColor.length() > 0)         rowView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
		if(listTitleFontColor.length() > 0)         titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
		if(listDescriptionFontColor.length() > 0)   descriptionView.setTextColor(BT_color.getColorFromHexString(listDescriptionFontColor));
        
		if(listTitleFontSize > 0)           titleView.setTextSize(listTitleFontSize);
		if(listDescriptionFontSize > 0)     descriptionView.setTextSize(listDescriptionFontSize);
		
		titleView.setText(titleText);
		descriptionView.setText(descriptionText);
		
		Drawable icon = null;
		boolean getRemoteImage = false;
		boolean foundIcon = false;
		
		String tmpIconName = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "iconName", "");
		String tmpIconURL = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "iconURL",  "");
		
		// Icon sources, in order: a local drawable named by iconName, then iconURL loaded by
		// BT_imageLoader straight into iconView; with neither, the icon is hidden. A local name
		// that finds no drawable still leaves the view visible, with a null image.
		if(tmpIconName.length() > 0){
			// Read icon image from local resource drawable's
	        icon = BT_fileManager.getDrawableByName(tmpIconName);
	        foundIcon = true;
		}
		else if(tmpIconURL.length() > 0) {
			// Read icon-image from remote URL
			if(iconView != null){
		           BT_imageLoader.loadImage(getActivity(), tmpItem, iconView, tmpIconURL);
				   getRemoteImage = true;
				   foundIcon = true;
			}				
		}
		else {
			icon = null; // no logo on this menu
		}
			
		if (foundIcon && !getRemoteImage){
			iconView.setImageDrawable(icon);
		}
		
		
		if (!foundIcon){
			iconView.setVisibility(View.GONE);
		}else{
			iconView.setVisibility(View.VISIBLE);
		}
		
		// show or hide the indicator
		BT_debugger.showIt("this is the row accessry type : "+ rowAccessoryType);
		
		if (rowAccessoryType.equalsIgnoreCase("none")){
			indicatorView.setVisibility(View.GONE);
		}
		else
		{
			// show indicator
			indicatorView.setVisibility(View.VISIBLE);
			
			if (rowAccessoryType.equalsIgnoreCase("details")){
				
				indicatorView.setImageDrawable(chevron_detailsDrawable);
			}
			else
			{
				indicatorView.setImageDrawable(chevron_arrowDrawable);
			}
		}
		
		// A row without a title never shows the indicator.
		if (titleText.length() < 1){
			
			indicatorView.setVisibility(View.GONE);
		}
		
		
		return rowView;
        
    }
    
  }
	    		
	//////////////////////////// CLASS for our THREADS ////////////////////////
	
	public class DownloadHeaderImageWorker extends Thread {
		 /**
		  * Downloads the header image in the background. run downloads from the fragment's
		  * imageURL after merging variables into it, and saves the result under saveAsFileName. It
		  * then writes myHeaderImageDrawable and posts to downloadHeaderImageHandler, which does
		  * the UI work.
		  */
		 boolean threadRunning = false;
		 String downloadURL = "";
		 String saveAsFileName = "";
		
		void setThreadRunning(boolean bolRunning){
			this.threadRunning = bolRunning;
		}
		
		void setDownloadURL(String theURL){
			this.downloadURL = theURL;
		}
		void setSaveAsFileName(String theFileName){
			
			
			// Adds persist_ so that the saved file matches the cache name onCreateView checks
			// before starting a download.
			this.saveAsFileName = "persist_"+theFileName;
		}
		
		@Override
		public void run() {
			
			// Sets this screen as rootApp's current screen before the URL is merged; the
			// screen-data worker does the same.
			community2go_appDelegate.rootApp.setCurrentScreenData(screenData);
			
			String useURL = BT_strings.mergeBTVariablesInString(imageURL);
			BT_debugger.showIt(fragmentName + ": downloading image from " + useURL);
			
			BT_downloader objDownloader = new BT_downloader(useURL);
			objDownloader.setSaveAsFileName(saveAsFileName);
			myHeaderImageDrawable = objDownloader.downloadDrawable();
			
			setThreadRunning(false);
			
			downloadHeaderImageHandler.sendMessage(downloadHeaderImageHandler.obtainMessage());
			
		}
		
	}
	
	/**
	 * Runs on the looper of the thread that constructed the fragment. A null drawable, for example
	 * after a failed download, is only logged, so the header view stays invisible.
	 */
	Handler downloadHeaderImageHandler = new Handler() {


		public void handleMessage(Message msg) {
			if(myHeaderImageDrawable == null) {
				BT_debugger.showIt(fragmentName +  ":downloadHeaderImageHandler myHeaderDrawable is null?");
				
			} else {
				setHeaderDrawable(myHeaderImageDrawable);
			}
			
			
		};
	};
	
	/**
	 * Downloads the screen set for dataURL. setThreadRunning(true) shows the progress overlay and
	 * has to be called on the UI thread. run calls setThreadRunning(false), which only posts to
	 * handler to hide the overlay, and then posts to downloadScreenDataHandler, which reads
	 * JSONData.
	 */
	public class DownloadScreenDataWorker extends Thread {
		 boolean threadRunning = false;
		 String downloadURL = "";
		 String saveAsFileName = "";
		 
		void setThreadRunning(boolean bolRunning){
			this.threadRunning = bolRunning;
			if(this.threadRunning) {
				   //creates a new AlphaAnimation object. The first parameter is the starting 
				   //opacity of the object. 0.0 means completely transparent.
				   inAnimation = new AlphaAnimation(0.0f, 1.0f);
				   //Sets the the length of the animation in milliseconds
				   inAnimation.setDuration(200);
				   //Start the Animation on the progress holder view
				   progressBarHolder.setAnimation(inAnimation);
				   //make the view visible on the screen if it already wasn't
				   progressBarHolder.setVisibility(View.VISIBLE);
				 } else {
					handler.sendEmptyMessage(0);
				 }
			
		}
		
		void setDownloadURL(String theURL){
			this.downloadURL = theURL;
		}
		void setSaveAsFileName(String theFileName){
			this.saveAsFileName = theFileName;
		}
		
		@Override
		public void run() {
			
			community2go_appDelegate.rootApp.setCurrentScreenData(screenData);
			
			String useURL = BT_strings.mergeBTVariablesInString(dataURL);
			BT_debugger.showIt(fragmentName + ": downloading screen data from " + useURL);
			
			BT_downloader objDownloader = new BT_downloader(useURL);
			objDownloader.setSaveAsFileName(saveAsFileName);
			// The downloader is given saveAsFileName, the same name onResume checks with
			// doesCachedFileExist and loadFromMemory reads. An empty result is reported as a
			// download error.
			JSONData = objDownloader.downloadTextData();
			
			// done with downloading! But first let's update our flag AND
			// let's pass control back to the main GUI thread so we can update the GUI
			setThreadRunning(false);
			downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
			
		}
		
	}
	
	/**
	 * Turns the downloaded text, a JSON object with a BT_screens array, into screens. The screen
	 * with itemId DB_First is kept as it is, and its JSON becomes the source of this menu. Each
	 * other screen is merged with this screen's JSON and added to rootApp's screens, unless one
	 * with the same itemId is already there. The raw array is saved as the screenArray preference
	 * and the first screen is parsed. Without DB_First an empty object is parsed, which shows no
	 * items.
	 */
	Handler downloadScreenDataHandler = new Handler() {


		public void handleMessage(Message msg) {
			if (getActivity() == null) return; // the screen was closed while its data loaded
			if(JSONData.length() < 1) {
				hideProgress();
				showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
				
			} else {

				JSONArray items = null;
				JSONObject raw;
				String tmpString;
				
				JSONObject stored = new JSONObject();				// json object of the first screen
				JSONObject storedFirst = new JSONObject();				// json object of the first screen
				JSONObject currentScreen = screenData.getJsonObject();	// json object saved on the screen
				
				// Keys taken only from the downloaded screen and never copied from the current
				// one.
				String[] doNotCopy = {"dataURL", "childItems", "itemId", "itemType" ,"navBarTitleText"};
				
				
				BT_debugger.showIt("in the download screen handler, after downloading");
					
					try {
						raw = new JSONObject(JSONData);       // creates a JSONObject from the string
						// Text that is not a JSON object, or that lacks BT_screens, leaves the
						// menu unchanged; only the invalid-JSON case is logged.
						if(raw.has("BT_screens")) {
							items = raw.getJSONArray("BT_screens");
						
						for(int i = 0; i < items.length(); i++){
						// An entry missing itemId or itemType throws here and is skipped, and the
						// loop moves on to the next screen.
						try {
								
								JSONObject tmpObject = items.getJSONObject(i);
								
									BT_item tmpItem = new BT_item();
									tmpItem.setItemId(tmpObject.getString("itemId"));
									tmpItem.setItemType(tmpObject.getString("itemType"));
									
									if (tmpObject.getString("itemId").equals("DB_First"))
									{
										stored = tmpObject;
										storedFirst = tmpObject;
										tmpItem.setJsonObject(stored);
									}
									else
									{
										// merge the downloaded screen with the current screen's settings
										JSONObject output = new JSONObject();
										// Merge order decides which value wins. Downloaded keys go
										// in first, then the current screen's keys overwrite them,
										// except the doNotCopy keys and imageURL or imageFileName
										// when the download already has them. With
										// buttonLabelFontColor #000000 here and #ff0000
										// downloaded, the merged screen has #000000.
										JSONObject input1 = currentScreen;
										JSONObject input2 = tmpObject;
										
										boolean hasImageURL = false;
										boolean hasImageFileName = false;
										Iterator<String> keys1 = input1.keys();
									    Iterator<String> keys2 = input2.keys();
									    
									    // go through all the keys from the db file
									    while (keys2.hasNext()) {
									    
									    	String key = keys2.next();
									    	output.put(key, tmpObject.get(key));
									        
									    	if (key.equals("imageURL")){
									    		
									    		hasImageURL = true;
									    	}
									    	
									    	if (key.equals("imageFileName")){
									    		
									    		hasImageFileName = true;
									    	}
									        
									    }
									    
									    // go through all the keys from the screen
									    while (keys1.hasNext()) {
									        
									    	String key = keys1.next();
									    	
									    	// if the current key is in the list of ones we do not want to copy - don't bother copying them
									    	if (Arrays.asList(doNotCopy).contains(key)){
									    		
									    		
									    	}
									    	else
									    	{
									    		
									    		if (key.equals("imageURL")){
										    		
									    			if (hasImageURL == false){
									    				
									    				output.put(key, currentScreen.get(key));
									    			}
										    	}
									    		else if (key.equals("imageFileName"))
									    		{
									    			
									    			if (hasImageFileName == false){
									    				
									    				output.put(key, currentScreen.get(key));
									    			}
									    		}
									    		else
									    		{
									    			
									    			output.put(key, currentScreen.get(key));
									    		}
									    		
									    	}
									        
									    }
									    
										tmpItem.setJsonObject(output);
										

									}
								
									// A screen already held by rootApp keeps its earlier version;
									// a refresh does not replace it.
									Boolean found = false;
									//loop through the arraylist in app delegate to see if the screen already exists
									for (int ind = 0; ind< community2go_appDelegate.rootApp.getScreens().size(); ind++){
										
										//if the screen already exists, we're not adding it again
										if (tmpItem.getItemId().equals(community2go_appDelegate.rootApp.getScreens().get(ind).getItemId())){
											
											
											BT_debugger.showIt("found in the list already");
											found = true;
											
											break;
										}
									}
									
									if (found){
										
										BT_debugger.showIt("found so not adding");
									}
									else
									{
										BT_debugger.showIt("found so not adding to the list");
										
										community2go_appDelegate.rootApp.getScreens().add(tmpItem);
										
										
									}
									
							} 
							catch (JSONException e) {
								// skip screens that can't be read
						      }
							
						}
						
						tmpString = storedFirst.toString();
						
						SharedPreferences settings = getActivity().getSharedPreferences("preferencename", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// The stored array is the raw download, not the merged screens;
						// loadFromMemory merges again when it reads it.
						editor.putString("screenArray", items.toString());
						editor.commit(); 
						
						parseScreenData(tmpString);  // parse the first screen's data and lay out the buttons
						}
						
					} catch (JSONException e) {
						BT_debugger.showIt("failed to create the json object fromt the string");
						e.printStackTrace();
					}
						
			}
			
		};
			
	};
		
	/**
	 * Hides the progress overlay with a 200 ms fade.
	 * DownloadScreenDataWorker.setThreadRunning(false) posts the message, whether it is called
	 * from onStop or from the worker's own thread.
	 */
	private Handler handler = new Handler()
	{
	  public void handleMessage(Message msg)
	  {
	    // remove progress bar
	    // outAnimation is used just for smooth transition
	    outAnimation = new AlphaAnimation(1.0f, 0.0f);   
	    outAnimation.setDuration(200);
	    
	    progressBarHolder.setAnimation(outAnimation);
	    progressBarHolder.setVisibility(View.GONE);
	  };
	};
		
		//////////////////////////// END PARSETHEDATA //////////////////
		
	/////////////////////////// START HANDLERS ///////////////////////////
		
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			
			// Adds a refresh item with id 1 only when the screen has a dataURL longer than 1
			// character; onOptionsItemSelected maps id 1 to refreshScreenData.
			BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu JSON itemId: \"" + screenItemId + "\"");
			
			if(this.dataURL.length() > 1){ // we have a data-url, so we can re-download the data. Show the refresh-data menu-item
				MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.refreshScreenData));
				menuItem.setIcon(BT_fileManager.getDrawableByName("bt_refresh.png"));
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}			
		    super.onCreateOptionsMenu(menu, inflater);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			BT_debugger.showIt(fragmentName + ":onOptionsItemSelected JSON itemId: \"" + screenItemId + "\" Selected Item's Id: " + item.getItemId());
			boolean handled = true;
			switch(item.getItemId()){
				case 1:
					// "Download data again" was pressed	
					refreshScreenData();
					break;
				default:
					// Other ids go to the superclass, and its result is returned.
					handled = super.onOptionsItemSelected(item);
			}
			return handled;
		}
		
		/////////////////////////////// END Handlers /////////////////////////
		
		
		///////////////////////// START UTILITIES ////////////////////////
		       
		public boolean isOnline() {
	        // A network that is still connecting counts as online; with no active network the
	        // result is false.
	        ConnectivityManager cm =
	            (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	            
	            return true;
	        }
	        return false; 
	    }
		
		/**
		 * Rebuilds rootApp's screens and this menu without a download. The cached data file is
		 * read first and its BT_screens array used; if that fails as JSON, the screenArray
		 * preference is used, with [] as the default. Screens are merged and added in the same way
		 * as in downloadScreenDataHandler. When a DB_First screen is found its JSON is parsed;
		 * otherwise the screen's own childItems are.
		 */
		public void loadFromMemory(){
			SharedPreferences prefs = getActivity().getSharedPreferences("preferencename", Context.MODE_PRIVATE);
			JSONArray storedJSonArray = null;						// json array of screens
			JSONObject stored = null;				// the first screen's json object, if stored
			
			//get the screen config and the variables to he used later
			JSONObject input1, output;
			// the jsonobject for the current screen
			input1 = screenData.getJsonObject();
			String[] doNotCopy = {"dataURL", "childItems", "itemId", "itemType" ,"navBarTitleText"};
			
			// get the array of all the screen objects from the preferences
			
			try {
				 // The cached data file (which the background update rewrites) wins over the stored array.
				 try {
					 storedJSonArray = new JSONObject(BT_fileManager.readTextFileFromCache(saveAsFileName)).getJSONArray("BT_screens");
				 } catch (JSONException e) {
					 storedJSonArray = new JSONArray(prefs.getString("screenArray", "[]"));
				 }
						
						for (int i=0; i < storedJSonArray.length(); i++)
						{
							try {
								JSONObject tmpObject = storedJSonArray.getJSONObject(i);
								BT_item tmpItem = new BT_item();
								tmpItem.setItemId(tmpObject.getString("itemId"));
								tmpItem.setItemType(tmpObject.getString("itemType"));
								
								
								if (tmpObject.getString("itemId").equals("DB_First"))
								{
									stored = tmpObject;
									
									tmpItem.setJsonObject(stored);
								}
								else
								{
									// create the output object first before we go through the stored array
									output = new JSONObject();
									JSONObject input2 = tmpObject;
									
									boolean hasImageURL = false;
									boolean hasImageFileName = false;
									
									Iterator<String> keys1 = input1.keys();
								    Iterator<String> keys2 = input2.keys();
								    
								    while(keys2.hasNext() ){
										// store the key in a temp value
								    	String key = keys2.next();
								        // put the value in the output object
								    	output.put(key, tmpObject.get(key));
								        
								    	if (key.equals("imageURL")){
								    		
								    		hasImageURL = true;
								    	}
								    	
								    	if (key.equals("imageFileName")){
								    		
								    		hasImageFileName = true;
								    	}
								    	
								    }
								    
								    // Same order of precedence as the download merge: the current
								    // screen's keys overwrite the stored ones, except the
								    // doNotCopy keys and an image key that the stored screen
								    // already has.
								    while(keys1.hasNext() ){
										// store the key in a temp value
								    	String key = keys1.next();
								    	
								    	if (Arrays.asList(doNotCopy).contains(key)){
								    		
								    	}
								    	else
								    	{
								    		
								    		if (key.equals("imageURL")){
									    		
								    			if (hasImageURL == false){
								    				
								    				output.put(key, input1.get(key));
								    			}
									    	}
								    		else if (key.equals("imageFileName"))
								    		{
								    			
								    			if (hasImageFileName == false){
								    				
								    				output.put(key, input1.get(key));
								    			}
								    		}
								    		else
								    		{
								    			
								    			output.put(key, input1.get(key));
								    		}
								    		
								    	}
								        
								    }
								    
								    // set the output to the object
									tmpItem.setJsonObject(output);
								}
							
								Boolean found = false;
								//loop through the arraylist in app delegate to see if the screen already exists
								for (int ind = 0; ind< community2go_appDelegate.rootApp.getScreens().size(); ind++){
									
									//if the screen already exists, we're not adding it again
									if (tmpItem.getItemId().equals(community2go_appDelegate.rootApp.getScreens().get(ind).getItemId())){
										
										found = true;
										
										break;
									}
								}
								
								if (found){
								}
								else
								{
									community2go_appDelegate.rootApp.getScreens().add(tmpItem);
									
								}
					     
						} 
						catch (JSONException e) {
							// skip screens that can't be read
					    }
								 
						}
							
				} catch (JSONException e) {
					e.printStackTrace();
				}
		
				if (stored != null) {
					// parse the screen from our stored json object
					String tmpString = stored.toString();
					parseScreenData(tmpString);
						
				} 
				else 
				{
					// With no DB_First screen, for example when the array is empty, the menu falls
					// back to the screen's own childItems.
					parseScreenData("");  
				}
				
		}
////////////////////////////////////////////////////////// END UTILITIES /////////////
		public class GetButtonImageWorkerThread extends Thread {
						
			// Thread Properties
			private int buttonIndex = -1;
			/**
			 * Loads one button's background image off the UI thread. It prefers imageName, else a
			 * name derived from imageURL. A cached file of that name is used first; otherwise
			 * imageURL is downloaded and saved under it. The drawable is stored with set at
			 * buttonIndex, so the array given to setDrawableArray must already hold more than
			 * buttonIndex entries. buttonIndex is posted to buttonImageHandler only when a
			 * drawable was obtained.
			 */
			private ArrayList<Drawable> buttonImages = null;
			private String imageName = "";
			private String imageURL = "";
			
			public void setButtonIndex(int buttonIndex) {
				this.buttonIndex = buttonIndex;
			}
			public void setDrawableArray(ArrayList<Drawable> buttonImages) {
				this.buttonImages = buttonImages;
			}
			
			public void setImageName(String imageName) {
				this.imageName = imageName;
			}
			public void setImageURL(String imageURL) {
				this.imageURL = imageURL;
			}
			
			@Override
			public void run() {
				try {
					String useImageName = "";
					//
					// Use image from cache if it exists, otherwise try to download it.
					//
					if(this.imageName.length() > 1) useImageName = this.imageName;
					else if(this.imageURL.length() > 1) useImageName = BT_strings.getSaveAsFileNameFromURL(this.imageURL);
					
					Drawable buttonBackgroundImage = null;
					
					if(useImageName.length() > 1) {
						// First priority: Use an existing and cached image
						if(BT_fileManager.doesCachedFileExist(useImageName)) {
							BT_debugger.showIt(fragmentName + ":GetButtonImageWorkerThread using image from cache: \"" + useImageName + "\"");
							buttonBackgroundImage = BT_fileManager.getDrawableFromCache(useImageName);
							buttonImages.set(buttonIndex, buttonBackgroundImage); // store it in the calling threads buttonImages array
						}
						else {		
							// Second priority: Download the image from the URL (and save it to cache) for later use.
							if(this.imageURL.length() > 1) {
								if(useImageName.length() <= 1 && this.imageURL.length() > 1) {
									useImageName = BT_strings.getSaveAsFileNameFromURL(this.imageURL);
								}
														
								BT_downloader objDownloader = new BT_downloader(this.imageURL);
								objDownloader.setSaveAsFileName(useImageName);
								buttonBackgroundImage = objDownloader.downloadDrawable();
								
								buttonImages.set(buttonIndex, buttonBackgroundImage); // store it in the calling threads buttonImages array
								
								if (buttonBackgroundImage == null) {
									BT_debugger.showIt(fragmentName + ":GetButtonImageWorkerThread NOT SAVING iamge to cache (null)");
								}

							}
						}
					}
					else {
						BT_debugger.showIt(fragmentName + ":GetButtonImageWorkerThread this screen does not use a background image");
					}
					
					//
					// Make the UI-Thread (calling handler) change its background pic, with the new one we just downloaded
					//
					
					if (buttonBackgroundImage != null) {
						buttonImageHandler.sendEmptyMessage(buttonIndex);
					}
				} 
				catch(Exception e){
					BT_debugger.showIt(fragmentName + ":GetButtonImageWorkerThread Exception: " + e.toString());
				}
			}
		}
		
		/**
		 * msg.what is the button index. This handler reads the fragment's own buttonImages and
		 * buttonSquares, so the worker's array has to be that same list for the image to be found.
		 * When buttonCornerRadius is above 0, the image must be a BitmapDrawable and is rounded
		 * using the unscaled radius. The result becomes the background of the matching button
		 * square.
		 */
		private Handler buttonImageHandler = new Handler() {
			
			public void handleMessage(Message msg) {
				// msg.what is the index of the button whose image is ready
				Drawable useImage;
				
				if (buttonCornerRadius > 0){
					
					Drawable originalImage = buttonImages.get(msg.what);
					Bitmap tmpImage = ((BitmapDrawable) originalImage).getBitmap();
					tmpImage = BT_viewUtilities.getRoundedImage(tmpImage, buttonCornerRadius);
					useImage = new BitmapDrawable(tmpImage);
				}
				else
				{
					useImage = buttonImages.get(msg.what);
				}
				
				buttonSquares.get(msg.what).setBackgroundDrawable(useImage);
				buttonSquares.get(msg.what).invalidate();
				
			};
		};
}
