/*
 * Shows a screen's child items either as a grid of tappable coloured buttons in a table or as a
 * scrolling list, and opens the screen each item points to when it is tapped. onCreateView
 * inflates one of two layouts and resolves each style value, preferring a non-empty root theme
 * value, then the screen's own style value, then a hardcoded default. onResume then loads the
 * child items from a cached file, from a background download, or from the screen's own JSON.
 * Worker threads store their results in shared fields (JSONData, myHeaderImageDrawable) and post
 * to Handlers. downloadScreenDataHandler registers the downloaded screens with the app and passes
 * the DB_First entry to parseScreenData, which fills childItems and calls layoutMenu; layoutMenu
 * uses lists and views created in onCreateView, so it must not run before that.
 */
package com.elvotra;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the click listener for every invisible button made in getButton, and
 * onClick reads the tapped view's id back as the index into childItems and buttonBoxes.
 */
public class ew_dbDetails extends BT_fragment implements View.OnClickListener {

	/**
	 * Set to true at the end of onCreateView, once the view tree and the style fields are ready.
	 */
	public boolean didCreate = false; 
	private DownloadHeaderImageWorker downloadHeaderImageWorker; 
	/**
	 * Holds the most recent screen data download thread started by refreshScreenData; onStop
	 * clears its running flag.
	 */
	private DownloadScreenDataWorker downloadScreenDataWorker = null; 
	private GetButtonImageWorkerThread getButtonImageWorkerThread = null; 
	
	public RelativeLayout containerView = null; 
	/**
	 * Holds one TableRow per row of buttons; layoutMenu empties and refills it on every call, so
	 * layouts never stack.
	 */
	private TableLayout tableLayout = null;
	/**
	 * Position of the last tapped list row; stays -1 until a row in the list layout is tapped.
	 */
	public int selectedIndex = -1; 
	/**
	 * Raw text of the downloaded or cached screen data. The worker thread writes it before posting
	 * to downloadScreenDataHandler, which reads it; an empty string is treated as a failed
	 * download.
	 */
	private String JSONData = ""; 
	/**
	 * Items shown as buttons or rows, in order; the index of an item is also the id of its button
	 * and its list position. It is null until onCreateView runs, and parseScreenData clears and
	 * refills it.
	 */
	private ArrayList<BT_item> childItems = null; 
	/**
	 * One box per button in index order, so onClick can find the tapped box from the button id.
	 */
	private ArrayList<RelativeLayout> buttonBoxes = null; 
	/**
	 * The coloured background layout of each button, inserted at the button's index by getButton;
	 * buttonImageHandler later replaces its background with a downloaded image.
	 */
	private ArrayList<RelativeLayout> buttonSquares = null; 
	/**
	 * Emptied on every button layout; GetButtonImageWorkerThread overwrites the entry at a
	 * button's index with that button's image.
	 */
	private ArrayList<Drawable> buttonImages = null; 
	
	/**
	 * An empty value means the screen has no remote data: the cached file is deleted and the child
	 * items come from the screen's own JSON.
	 */
	public String dataURL = ""; 
	/**
	 * Cache file name built from the item id, for example an itemId of "home" gives
	 * "home_screenData.txt".
	 */
	public String saveAsFileName = ""; 
	
	public String preventAllScrolling = "";
	public String buttonLayoutStyle = ""; 
	public String buttonLabelLayoutStyle = "";
	public String buttonLabelFontColor = "";
	/**
	 * Percent from 0 to 100; getButton divides it by 100 to get the alpha, so 60 gives 0.6, while
	 * 0 skips the fade and leaves the button fully opaque.
	 */
	public int buttonOpacity = 100; 
	public String buttonBackgroundColor = "";
	/**
	 * Read per device class and then multiplied by the display width factor in onCreateView, so it
	 * grows on wide screens.
	 */
	public int buttonLabelFontSize = 0; 
	/**
	 * Side of a button in pixels, recomputed on each pass of the row loop in layoutMenu from the
	 * display width, the padding and the number of buttons per row.
	 */
	public int buttonSize = 0; 
	public int buttonPadding = 0;
	/**
	 * Read from the same theme and style keys as cornerRadius; this one is used to round
	 * downloaded button images, the other to round the coloured background.
	 */
	public int buttonCornerRadius = 0;
	/**
	 * Overwritten by layoutMenu with 2 whenever there is more than one child item.
	 */
	public int buttonsPerRow = 0; 	
	/**
	 * Percent of the display width for one button; 100 means the equal spread computed from
	 * buttonsPerRow is used instead.
	 */
	public int buttonWidth = 0;
	public int buttonHeight = 0;
	public String buttonDefaultBackgroundColor = "";
	public int cornerRadius = 0; //corner radius of button
	
	/**
	 * Written on the header download thread and read by downloadHeaderImageHandler and
	 * onConfigurationChanged.
	 */
	private Drawable myHeaderImageDrawable = null; 
	private ImageView headerImageView = null; 
	
	private String imageFileName = ""; 
	/**
	 * Resolved in onCreateView; DownloadHeaderImageWorker merges app variables into it before
	 * downloading.
	 */
	private String imageURL = ""; 
	private String headerBackgroundColor = "";
	private String alphaImage = ""; 
	private String headerImageSize = ""; 
	
	private ListView myListView = null;
	private String listBackgroundColor = "";
	private String listTitleFontColor = "";
	private String listDescriptionFontColor = "";
	private String listRowSeparatorColor = "";
	/**
	 * The three list sizes below are converted with BT_viewUtilities.convertToPixels in
	 * onCreateView, but only when positive, so zero keeps the layout's own size.
	 */
	private int listRowHeight = 0;
	private int listTitleFontSize = 0;
	private int listDescriptionFontSize = 0;
	/**
	 * Set only in onCreateView; layoutMenu branches on it.
	 */
	private boolean isListLayout = false; //false for button view
	
	private String description = ""; //get description
	private ChildItemAdapter childItemAdapter;
	private GradientDrawable drawable=null;
	
	/**
	 * Reference to this screen's item kept for downloadScreenDataHandler, which copies its JSON as
	 * the base of every downloaded screen.
	 */
	BT_item theScreenData = null;
	
	/**
	 * Builds the view and fills all style fields. Each value follows the same rule: a non-empty
	 * theme value wins, otherwise the screen's style value, otherwise the default in the call.
	 * Size values then go through Integer.parseInt, so a non-numeric theme or style value throws
	 * NumberFormatException and is not caught here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Copied to a field so that the data handler, which runs after a download, can still reach
		// this screen's JSON.
		theScreenData = screenData;
		BT_debugger.showIt("opening up the screen");
		BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() +  
				"\" itemType: \"" + screenData.getItemType() + 
				"\" itemNickname: \"" + screenData.getItemNickname() + 
				"\" jsonObject: \"" + screenData.getJsonObject());	

		View thisScreensView;
		// Any menuStyle other than "Buttons" selects the list layout. isListLayout then decides which
		// branch layoutMenu takes.
		if(BT_strings.getStyleValueForScreen(screenData, "menuStyle", "Buttons").equals("Buttons")){
			thisScreensView = inflater.inflate(R.layout.ew_dbdetail_buttons, container, false); 

		}else{
			thisScreensView = inflater.inflate(R.layout.ew_dbdetail_list, container, false);
			
			// Only the list layout has a ListView; layoutMenu's list branch relies on this
			// reference being set here.
			myListView = (ListView)thisScreensView.findViewById(R.id.listView);
			isListLayout = true;
			
		}    
		//Get the theme layout and details
		BT_item theThemeData = community2go_appDelegate.rootApp.getRootTheme();  
		// Only logged; the menu style that picks the layout is read per screen above.
		String themeMenuType = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "menuStyle", ""); 
		BT_debugger.showIt("theme menu style is set to : " + themeMenuType);
		
		// Each theme lookup defaults to an empty string, and an empty string means the theme does
		// not set that value, so the screen's own style value is used below.
		String themeImageFileName = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "imageFileName", ""); 
		
		String themeImageURL = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "imageURL", ""); 
		
		
		String themeHeaderImageSize = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "headerImageSize", ""); 
		
		String themeHeaderBackgroundColor = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "headerBackgroundColor", ""); 
		
		String themeAlphaImage = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "alphaImage", ""); 
		
		String themeButtonHeightSmallDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonHeightSmallDevice", "");
		
		String themeButtonHeightLargeDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonHeightLargeDevice", "");
		
		String themeButtonWidthSmallDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonWidthSmallDevice", "");
		
		String themeButtonWidthLargeDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonWidthLargeDevice", "");
		
		String themeButtonNumberSmallDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonNumberSmallDevice", "");
		
		String themeButtonNumberLargeDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonNumberLargeDevice", "");
		
		String themeButtonPaddingSmallDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonPaddingSmallDevice", "");
		
		String themeButtonPaddingLargeDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonPaddingLargeDevice", "");
		
		String themeButtonCornerRadiusSmallDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonCornerRadiusSmallDevice", "");
		
		String themeButtonCornerRadiusLargeDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonCornerRadiusLargeDevice", "");
		
		String themeButtonLabelFontSizeSmallDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonLabelFontSizeSmallDevice", "");
		
		String themeButtonLabelFontSizeLargeDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonLabelFontSizeLargeDevice", "");
		
		String themeButtonOpacity = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonOpacity", "");
		
		String themeButtonDefaultBackgroundColor = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonDefaultBackgroundColor", "");
		
		String themeButtonLabelFontColor = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "buttonLabelFontColor", "");
		
		String themeListBackgroundColor = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listBackgroundColor", "");
			
		String themeListRowBackgroundColor = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listRowBackgroundColor", "");
		
		String themeListTitleFontColor = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listTitleFontColor", "");
		
		String themeListDescriptionFontColor = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listDescriptionFontColor", "");
		
		String themeListRowSeparatorColor = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listRowSeparatorColor", "");
		
		String themeListStyle = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listStyle","");
		
		String themePreventAllScrolling = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "preventAllScrolling","");
		
		String themeListRowSelectionStyle = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listRowSelectionStyle", "");
		
		String themeListRowHeightSmallDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listRowHeightSmallDevice", "");
		
		String themeListRowHeightLargeDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listRowHeightLargeDevice", "");
		
		String themeListTitleHeightSmallDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listTitleHeightSmallDevice", "");
				
		String themeListTitleHeightLargeDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listTitleHeightLargeDevice", "");
		
		String themeListTitleFontSizeSmallDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listTitleFontSizeSmallDevice", "");
				
		String themeListTitleFontSizeLargeDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listTitleFontSizeLargeDevice", "");
		
		String themeListDescriptionFontSizeSmallDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listDescriptionFontSizeSmallDevice", "");
				
		String themeListDescriptionFontSizeLargeDevice = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "listDescriptionFontSizeLargeDevice", "");
		   
		//Go get child items of this screen. 
		childItems = new ArrayList<BT_item>(); 						
		dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", ""); 
		// The same file name is checked by onResume and handed to the download worker.
		saveAsFileName = screenData.getItemId() + "_screenData.txt"; 
		// Without a data URL any old cached copy is deleted, so onResume cannot pick up stale data
		// and falls through to the screen's own childItems.
		if(dataURL.length() < 1){
			//No data URL, remove any cached screen data. 
			BT_fileManager.deleteFile(saveAsFileName); 
			
		}
		
		//Clear out new arrays
		buttonBoxes = new ArrayList<RelativeLayout>(); 
		// Fresh lists on each view creation; layoutMenu and getButton add to them by index.
		buttonSquares = new ArrayList<RelativeLayout>(); 
		buttonImages = new ArrayList<Drawable>(); 
			
				// Example: with no theme value and no screen style value, the label colour ends up
				// as "#000000".
				if(themeButtonLabelFontColor.equalsIgnoreCase("")){
					this.buttonLabelFontColor = BT_strings.getStyleValueForScreen(screenData, "buttonLabelFontColor", "#000000");
				}else{
					this.buttonLabelFontColor = themeButtonLabelFontColor;
				}
				
				if(themeButtonOpacity.equalsIgnoreCase("")){
					// Opacity goes through Integer.parseInt, so a value such as "0.5" throws
					// NumberFormatException here.
					this.buttonOpacity = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonOpacity", "100"));
				}else{
					this.buttonOpacity = Integer.parseInt(themeButtonOpacity);
				}
				
				if(themeButtonDefaultBackgroundColor.equalsIgnoreCase("")){
					BT_debugger.showIt("theme background colour is blank");
					this.buttonDefaultBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "buttonDefaultBackgroundColor", "ffffff");
				}else{
						this.buttonDefaultBackgroundColor = themeButtonDefaultBackgroundColor;
					}
				BT_debugger.showIt("this is the button background default colour : "+buttonDefaultBackgroundColor);
					
					//Get device setting specific drawing properties
					if(community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice() == true){
						if(themeButtonCornerRadiusLargeDevice.equalsIgnoreCase("")){
							this.buttonCornerRadius = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonCornerRadiusLargeDevice", "0"));
						}else{
							this.buttonCornerRadius = Integer.parseInt(themeButtonCornerRadiusLargeDevice);
						}
						if(themeButtonLabelFontSizeLargeDevice.equalsIgnoreCase("")){
							this.buttonLabelFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonLabelFontSizeLargeDevice", "28"));
						}else{
								this.buttonLabelFontSize = Integer.parseInt(themeButtonLabelFontSizeLargeDevice);
							}
						if(themeButtonPaddingLargeDevice.equalsIgnoreCase("")){
							this.buttonPadding = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonPaddingLargeDevice", "5"));
						}else{
								this.buttonPadding = Integer.parseInt(themeButtonPaddingLargeDevice);
							}
						if(themeButtonNumberLargeDevice.equalsIgnoreCase("")){
							this.buttonsPerRow = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonNumberLargeDevice", "4"));
						}else{
								this.buttonsPerRow = Integer.parseInt(themeButtonNumberLargeDevice);
							}
						if(themeButtonHeightLargeDevice.equalsIgnoreCase("")){
							this.buttonHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonHeightLargeDevice", "50"));
						}else{
								this.buttonHeight = Integer.parseInt(themeButtonHeightLargeDevice);
							}
						if(themeButtonWidthLargeDevice.equalsIgnoreCase("")){
							this.buttonWidth = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonWidthLargeDevice", "100"));
						}else{
								this.buttonWidth = Integer.parseInt(themeButtonWidthLargeDevice);
							}
						// Reads the same keys as buttonCornerRadius above, so both fields end up
						// holding the same number.
						if(themeButtonCornerRadiusLargeDevice.equalsIgnoreCase("")){
							this.cornerRadius = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonCornerRadiusLargeDevice", "0"));
						}else{
								this.cornerRadius = Integer.parseInt(themeButtonCornerRadiusLargeDevice);
							}
						
					}else{
						// Small devices default to 0 radius, 20 font size, 5 padding, 3 buttons
						// per row, height 50 and width 100.
						if(themeButtonCornerRadiusSmallDevice.equalsIgnoreCase("")){
							this.buttonCornerRadius = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonCornerRadiusSmallDevice", "0"));
						}else{
								this.buttonCornerRadius = Integer.parseInt(themeButtonCornerRadiusSmallDevice);
							}
						if(themeButtonLabelFontSizeSmallDevice.equalsIgnoreCase("")){
							this.buttonLabelFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonLabelFontSizeSmallDevice", "20"));
						}else{
								this.buttonLabelFontSize = Integer.parseInt(themeButtonLabelFontSizeSmallDevice);
							}
						if(themeButtonPaddingSmallDevice.equalsIgnoreCase("")){
							this.buttonPadding = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonPaddingSmallDevice", "5"));
						}else{
								this.buttonPadding = Integer.parseInt(themeButtonPaddingSmallDevice);
							}
						if(themeButtonNumberSmallDevice.equalsIgnoreCase("")){
							this.buttonsPerRow = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonNumberSmallDevice", "3"));
						}else{
								this.buttonsPerRow = Integer.parseInt(themeButtonNumberSmallDevice);
							}
						if(themeButtonHeightSmallDevice.equalsIgnoreCase("")){
							this.buttonHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonHeightSmallDevice", "50"));
						}else{
								this.buttonHeight = Integer.parseInt(themeButtonHeightSmallDevice);
							}
						if(themeButtonWidthSmallDevice.equalsIgnoreCase("")){
							this.buttonWidth = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonWidthSmallDevice", "100"));
						}else{
								this.buttonWidth = Integer.parseInt(themeButtonWidthSmallDevice);
							}
						if(themeButtonCornerRadiusSmallDevice.equalsIgnoreCase("")){
							this.cornerRadius = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "buttonCornerRadiusSmallDevice", "0"));
						}else{
								this.cornerRadius = Integer.parseInt(themeButtonCornerRadiusSmallDevice);
							}
						
					}
					
				// Display.getWidth returns the current width in pixels, so the factor below
				// changes with orientation.
				Display display = ((WindowManager) community2go_appDelegate.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// Example: a 720 pixel wide display gives 720 / 320.0 = 2.25.
				double deviceWidthFactor = display.getWidth() / 320.0; //scale relative to a 320px wide screen
				
				BT_debugger.showIt("this is button height before changing: "+buttonHeight);
				BT_debugger.showIt("this is label font size before changing: "+buttonLabelFontSize);
				BT_debugger.showIt("this is the devicewidthfactor: "+deviceWidthFactor);
				
					// Sizes are only scaled up. With a factor of 2.25, a height of 50 becomes
					// 112.5 and the compound assignment narrows it to 112, and a font size of 20
					// becomes 45; displays 320 pixels wide or narrower keep the configured values.
					if(deviceWidthFactor > 1.0){
							buttonHeight *= deviceWidthFactor;
							buttonLabelFontSize *= deviceWidthFactor;
					}
					BT_debugger.showIt("this is the changed button height :"+buttonHeight);
					BT_debugger.showIt("this is the changed label font size:"+buttonLabelFontSize);
					
					
				//List properties
					listDescriptionFontColor = BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontColor", "#999999");
					
					listRowSeparatorColor = BT_strings.getStyleValueForScreen(screenData, "listRowSeparatorColor", "#999999");
					
					if(themeListBackgroundColor.equalsIgnoreCase("")){
						// The default is the word "clear" rather than a hex string; getView passes
						// any non-empty value to BT_color.
						this.listBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listBackgroundColor", "clear");
					}else{
							this.listBackgroundColor = themeListBackgroundColor;
						}
					
					if(themeListTitleFontColor.equalsIgnoreCase("")){
							this.listTitleFontColor = BT_strings.getStyleValueForScreen(screenData, "listTitleFontColor", "#999999");
					}else{
							this.listTitleFontColor = themeListTitleFontColor;
					}
					
					if(themeListDescriptionFontColor.equalsIgnoreCase("")){
							this.listDescriptionFontColor = BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontColor", "#999999");
					}else{
							this.listDescriptionFontColor = themeListDescriptionFontColor;
					}
					
					if(themeListRowSeparatorColor.equalsIgnoreCase("")){
						this.listRowSeparatorColor = BT_strings.getStyleValueForScreen(screenData, "listRowSeparatorColor", "#999999");
				}else{
						this.listRowSeparatorColor = themeListRowSeparatorColor;
				}
	
						
					// Row height, title size and description size default to 45, 22 and 18 on both
					// device classes.
					if(community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice() == true){
							if(themeListRowHeightLargeDevice.equalsIgnoreCase("")){
								this.listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listRowHeightLargeDevice", "45"));
							}else{
									this.listRowHeight = Integer.parseInt(themeListRowHeightLargeDevice);
								}
							if(themeListTitleFontSizeLargeDevice.equalsIgnoreCase("")){
								this.listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeLargeDevice", "22"));
							}else{
									this.listTitleFontSize = Integer.parseInt(themeListTitleFontSizeLargeDevice);
							}
							
							if(themeListDescriptionFontSizeLargeDevice.equalsIgnoreCase("")){
								this.listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontSizeLargeDevice", "18"));
							}else{
									this.listDescriptionFontSize = Integer.parseInt(themeListDescriptionFontSizeLargeDevice);
							}
							
						}else{
							if(themeListRowHeightSmallDevice.equalsIgnoreCase("")){
								this.listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listRowHeightSmallDevice", "45"));
							}else{
									this.listRowHeight = Integer.parseInt(themeListRowHeightSmallDevice);
								}
							
							if(themeListTitleFontSizeSmallDevice.equalsIgnoreCase("")){
								this.listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeSmallDevice", "22"));
							}else{
									this.listTitleFontSize = Integer.parseInt(themeListTitleFontSizeSmallDevice);
							}
							
							
							if(themeListDescriptionFontSizeSmallDevice.equalsIgnoreCase("")){
								this.listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontSizeSmallDevice", "18"));
							}else{
									this.listDescriptionFontSize = Integer.parseInt(themeListDescriptionFontSizeSmallDevice);
							}
				
						}
					
					// The divider views are looked up only in the list layout, because the buttons
					// layout was inflated without them.
					if(isListLayout == true){
						View firstDivider = thisScreensView.findViewById(R.id.listViewStart);
						firstDivider.setBackgroundColor(BT_color.getColorFromHexString(this.listRowSeparatorColor));
						View lastDivider = thisScreensView.findViewById(R.id.listViewEnd);
						lastDivider.setBackgroundColor(BT_color.getColorFromHexString(this.listRowSeparatorColor));
					}
					
					// Zero or negative sizes skip the conversion, and getView then leaves the
					// row's font sizes as the layout defines them.
					if(listRowHeight > 0){
						listRowHeight = BT_viewUtilities.convertToPixels(listRowHeight);
					}
					if(this.listTitleFontSize > 0){
						listTitleFontSize = BT_viewUtilities.convertToPixels(this.listTitleFontSize);
					}
					if(this.listDescriptionFontSize > 0){
						listDescriptionFontSize = BT_viewUtilities.convertToPixels(this.listDescriptionFontSize);
					}
					
					

		
		containerView = (RelativeLayout)thisScreensView.findViewById(R.id.containerView);
		tableLayout = (TableLayout)thisScreensView.findViewById(R.id.tableLayout);
		
		// Header colour, alpha and image follow the same theme-over-screen rule as the button
		// values.
		if(themeHeaderBackgroundColor.equalsIgnoreCase("")){
							this.headerBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "headerBackgroundColor", "#ffffff");
		}else{
							this.headerBackgroundColor = themeHeaderBackgroundColor;
		}
		if(themeAlphaImage.equalsIgnoreCase("")){
							this.alphaImage = BT_strings.getStyleValueForScreen(screenData, "alphaImage", "1.0");
		}else{
							this.alphaImage = themeAlphaImage;
		}
		if(themeImageFileName.equalsIgnoreCase("")){
							this.imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
		}else{
							this.imageFileName = themeImageFileName;
		}
		if(themeImageURL.equalsIgnoreCase("")){
							this.imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
		}else{
							this.imageURL = themeImageURL;
		}
		
		
		// Forcing the header container's height to 1 pixel keeps the header area collapsed in both
		// layouts.
		LinearLayout headerImageContainer = (LinearLayout)thisScreensView.findViewById(R.id.headerImageContainer);
		ViewGroup.LayoutParams containerLayoutParams = headerImageContainer.getLayoutParams();
		containerLayoutParams.height = 1; 
		headerImageContainer.setLayoutParams(containerLayoutParams); 

		didCreate = true; 
		
	
		// The description is a screen style value only; the theme has no say here.
		description = BT_strings.getStyleValueForScreen(screenData, "description", "");
		//Set description. 
		
		DisplayMetrics displayMetrics = community2go_appDelegate.getApplication().getResources().getDisplayMetrics();
	    int width = displayMetrics.widthPixels;
	    int height = displayMetrics.heightPixels;
		
		// An empty description leaves the description view as the layout defines it.
		if(!description.equals("")){
		
		    TextView descriptionView = (TextView)thisScreensView.findViewById(R.id.descriptionView);
		    descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance()); 
		    descriptionView.setText(description); 
		    // Sample text measured only to learn the height of one line in the view's font.
		    String finalVal = "hello World"; 

		    //Measure a sample line to limit the description to a third of the screen height
		    Paint paint = new Paint();
		    paint.setTextSize(descriptionView.getTextSize());
		    paint.setTypeface(descriptionView.getTypeface() );
		    paint.setColor(Color.BLACK);
		    paint.setStyle(Paint.Style.FILL);
		    Rect result = new Rect();
		    // getTextBounds fills result with the pixel box the sample would occupy at the view's
		    // text size and typeface.
		    paint.getTextBounds(finalVal, 0, finalVal.length(), result);
		    
		    BT_debugger.showIt("resetting max lines to "+(height/3)/result.height());
		    descriptionView.setMaxLines((height/3)/result.height()); 

		}
		
		

		return thisScreensView;
	}

	@Override
	public void onStart(){

		super.onStart(); 
		
	}

	/**
	 * Chooses the data source on every resume, then lays the menu out. A cached file comes first,
	 * then a download when there is a data URL, otherwise the childItems of the screen's own JSON.
	 */
	@Override
	public void onResume(){
		//Do any reloading. 
		super.onResume(); 

		//Check for screen data and parse if exists. 
		if(this.saveAsFileName.length() > 1){
			if(BT_fileManager.doesCachedFileExist(this.saveAsFileName) == true){
				BT_debugger.showIt(this.fragmentName + ":onStart using cached screen data"); 
			    // The cached file is the downloaded text, so it is read the same way as a download.
			    JSONData = BT_fileManager.readTextFileFromCache(this.saveAsFileName); 
			    // The handler is called directly on this thread with no message; it never reads
			    // the message, so null is accepted and the cached text is processed exactly like a
			    // finished download.
			    downloadScreenDataHandler.handleMessage(null); 
			}else{
				if(dataURL.length() > 1){
					BT_debugger.showIt(this.fragmentName + ":onStart downloading screen data from URL"); 
					// The download finishes later on its own thread, so layoutMenu below first
					// runs with whatever childItems holds now, and again when parseScreenData runs
					// after the download.
					refreshScreenData(); 
				}else{
					BT_debugger.showIt(this.fragmentName + ":onStart using data from app's configuration file"); 
					// An empty string makes parseScreenData read childItems from the screen's own
					// JSON; it calls layoutMenu itself.
					parseScreenData(""); 
				}
			}
		}
		// Runs on every path, so the config-file path lays the menu out twice.
		layoutMenu();

	}
	@Override 
	public void onPause(){

		super.onPause(); 
		
		
	}
	@Override
	public void onStop(){
		super.onStop(); 
		
		if(downloadScreenDataWorker != null){
			downloadScreenDataWorker.setThreadRunning(false); 
		}
		
	}
	@Override 
	public void onDestroy(){
		super.onDestroy(); 
		
	}

	/**
	 * Receives the button index in msg.what from GetButtonImageWorkerThread. When
	 * buttonCornerRadius is positive the stored image must be a BitmapDrawable, otherwise the cast
	 * throws ClassCastException; its bitmap is rounded by BT_viewUtilities.getRoundedImage before
	 * being set as the background of that button's square.
	 */
	private Handler buttonImageHandler = new Handler(){ 
		@Override
		public void handleMessage(Message msg){
			
			Drawable d;
			if(buttonCornerRadius > 0){
				Drawable d1 = buttonImages.get(msg.what); 
				Bitmap b = ((BitmapDrawable)d1).getBitmap();
				//Convert bitmap to rounded corner bitmap
				b = BT_viewUtilities.getRoundedImage(b, buttonCornerRadius); 
				
				d = new BitmapDrawable(b);
					
			}else{
				d = buttonImages.get(msg.what); 

			}
			
			((RelativeLayout)buttonSquares.get(msg.what)).setBackgroundDrawable(d); 
			((RelativeLayout)buttonSquares.get(msg.what)).invalidate(); 
		} 
	}; 
	
	/**
	 * Turns JSONData into screens. The text must be a JSON object with a BT_screens array. Each
	 * entry becomes a BT_item registered with the app, and the entry with itemId "DB_First" is
	 * passed to parseScreenData. When several entries carry that id the last one wins; when none
	 * does, "{}" is parsed, which yields no child items and an empty menu.
	 */
	Handler downloadScreenDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return; // the screen was closed while its data loaded
		
			// An empty result ends with an alert and does not lay the menu out again.
			if(JSONData.length() < 1){
				//Error downloading data. 
				hideProgress(); 
				showAlert(
						getString(R.string.errorTitle),
						getString(R.string.errorDownloadingData)); 

		    }else{

	    
		    	//log out the download data
		    	BT_debugger.showIt("this is the jsondata "+JSONData); 
		    	
		    	// Stays an empty object unless a DB_First entry is found.
		    	JSONObject firstScreen = new JSONObject(); 
		    	
		    	//Check if there is a BT_SCREENS section in the JSON
				JSONObject raw;
				try {
					raw = new JSONObject(JSONData);
					// Only a response with a BT_screens array is used. Any other JSON leaves the
					// child items unchanged and is reported as a download error.
					if(raw.has("BT_screens")){
						
						JSONArray array = raw.getJSONArray("BT_screens"); 
						
						JSONObject tmpObject; 
						for(int i = 0; i < array.length(); i++){
							// An entry that is not an object or lacks itemId or itemType throws at
							// getString and is skipped by the empty catch below, so one bad entry
							// does not stop the others.
							try {
								tmpObject = array.getJSONObject(i); 
							
								BT_item tmpItem = new BT_item(); 
								tmpItem.setItemId(tmpObject.getString("itemId")); 
								tmpItem.setItemType(tmpObject.getString("itemType")); 
								// Parsing the screen's JSON text gives each downloaded item its
								// own object, so the puts below do not change theScreenData's
								// JSON.
								JSONObject jsonVars = new JSONObject(theScreenData.getJsonObject().toString()); 
								try {
									jsonVars.put("itemId", tmpObject.getString("itemId")); 
									jsonVars.put("itemType", tmpObject.getString("itemType")); 
									// The whole downloaded entry is kept under jsonVars next to
									// the inherited screen values.
									jsonVars.put("jsonVars", tmpObject); 
								
								   tmpItem.setJsonObject(jsonVars); 

									//Loads up the first screen details. 
									if(tmpObject.getString("itemId").equals("DB_First")){
										
										firstScreen = tmpObject;
									}
									
									//Add the screen item to the app's screens. 
									community2go_appDelegate.rootApp.getScreens().add(tmpItem); 
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}catch (JSONException e) {
									
							}
						}
						
				
						String firstScreenString = firstScreen.toString(); 
						BT_debugger.showIt("parsing screen data, here is first screen string " + firstScreenString); 
						// parseScreenData reads the entry's childItems array and then calls
						// layoutMenu.
						parseScreenData(firstScreenString); 
						
						
					} else {
						// Sends a response without BT_screens down the same error path as
						// unparseable text.
						throw new JSONException("no BT_screens");
					}
					
				} catch (JSONException e) {
					BT_debugger.showIt("failed to create the json object fromt the string"); 
					e.printStackTrace();
					hideProgress();
					showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
				}

				
			}		
		}
	};
	
	/**
	 * Posted by DownloadHeaderImageWorker after it stores the drawable; a null drawable is only
	 * logged.
	 */
	Handler downloadHeaderImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
				
			if(myHeaderImageDrawable == null){
				BT_debugger.showIt(fragmentName + ":downloadHeaderImageHandler myHeaderDrawable is null?"); 
				
			}else{
				setHeaderDrawable(myHeaderImageDrawable); 
			}
		}
	};

	/**
	 * Makes the header visible, sets the image and fades it in from alpha 0 to 1 over 500
	 * milliseconds; a failure while setting the image is logged and the fade still starts.
	 */
	public void setHeaderDrawable(Drawable image){
		BT_debugger.showIt(fragmentName + ":setHeaderDrawble"); 
		headerImageView.setVisibility(View.VISIBLE); 
	
		try{
			headerImageView.setImageDrawable(image);
			headerImageView.invalidate(); 
		}catch (Exception ex){
			BT_debugger.showIt(fragmentName + ":setHeaderDrawble EXCEPTION " + ex.toString()); 
		}
				
		Animation fadeAnimation = new AlphaAnimation(0,1);
		fadeAnimation.setDuration(500); 
		headerImageView.startAnimation(fadeAnimation); 
	}

	
	/**
	 * Records the new orientation on the root device, which layoutMenu reads to decide whether to
	 * double the columns; an undefined orientation is recorded as portrait. The header and the
	 * menu are then redrawn for the new width.
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig); 
		switch(newConfig.orientation){
		case Configuration.ORIENTATION_UNDEFINED:
			community2go_appDelegate.rootApp.getRootDevice().updateDeviceOrientation("portrait");
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			community2go_appDelegate.rootApp.getRootDevice().updateDeviceOrientation("portrait");
			BT_debugger.showIt(fragmentName + ": orientation change to portrait");
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			community2go_appDelegate.rootApp.getRootDevice().updateDeviceOrientation("landscape"); 
			BT_debugger.showIt(fragmentName + ": orientation change to landscape"); 
			break;
		default:
			break;
		} 
		//Layout the buttons again
		if(myHeaderImageDrawable != null){
			setHeaderDrawable(myHeaderImageDrawable); 
		}
		layoutMenu(); 
	}
	
	
    /**
     * Resolves the tapped button's target screen. An itemId of "none" does nothing; otherwise a
     * target id longer than one character is looked up first, then a nickname longer than one
     * character, then a loadScreenObject embedded in the item's JSON. For example, an id of "x" is
     * too short and falls through to the nickname.
     */
    @Override
	public void onClick(View view) {
		BT_debugger.showIt(fragmentName + ":button clicked"); 
	
		//The view id is the button index
		int buttonIndex = (int)(view.getId());
		BT_item tappedItem = childItems.get(buttonIndex);

		String loadScreenWithItemId = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithItemId", "");
		String loadScreenWithNickname = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithNickname", "");
		
		if(loadScreenWithItemId.equalsIgnoreCase("none")){
			//Do nothing. 

		}else{
			
			RelativeLayout box = buttonBoxes.get(view.getId()); 
			
				//Fade the tapped box back in
				Animation alphaFade = new AlphaAnimation(0.3f, 1f);
			    alphaFade.setDuration(500);
			    alphaFade.setFillAfter(true);
				// Fill-after keeps the box at full opacity once the 500 millisecond fade from 0.3
				// ends.
				box.startAnimation(alphaFade);
		
			BT_item tapScreenLoadObject = null; 
			
			if((loadScreenWithItemId.length() > 1) && !loadScreenWithItemId.equalsIgnoreCase("none")){ 
				BT_debugger.showIt(this.fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\""); 
				tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);

			}else if(loadScreenWithNickname.length() > 1){ 
				BT_debugger.showIt(this.fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\""); 
				tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);

			}else{ 
				
				try{
					JSONObject obj = tappedItem.getJsonObject(); 
					// Builds a screen item from the embedded object, copying itemId, itemNickname
					// and itemType only when present; a malformed object is logged and leaves no
					// target.
					if(obj.has("loadScreenObject")){
						BT_debugger.showIt(this.fragmentName + ":handleItemTap button loads screen object configured with JSON object."); 
						JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject"); 
						tapScreenLoadObject = new BT_item(); 
						
						if(tmpLoadScreen.has("itemId")) tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId")); 
						if(tmpLoadScreen.has("itemNickname")) tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname")); 
						if(tmpLoadScreen.has("itemType")) tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
						if(obj.has("loadScreenObject")) tapScreenLoadObject.setJsonObject(tmpLoadScreen);
						}
					}catch(Exception e){
						BT_debugger.showIt(this.fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
					}
				} 
			
			// A failed lookup, or no target at all, ends with the no-screen-connected alert.
			if(tapScreenLoadObject != null){
				loadScreenObject(tappedItem, tapScreenLoadObject); 
			}else{
				BT_debugger.showIt(this.fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
				showAlert(
					community2go_appDelegate.getApplication().getString(R.string.errorTitle), 
					community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected)); 
			}
		}
	}
     /**
      * Rebuilds the visible menu from childItems. The list branch installs a new click listener
      * and a new adapter each call; the button branch clears the per-button lists, empties the
      * table and adds one row per pass plus three spacer rows. Both branches end by hiding the
      * progress indicator shown by refreshScreenData.
      */
     public void layoutMenu(){
    	 
    	if(isListLayout == true){
    		
    		
    		AdapterView.OnItemClickListener thelistItemClickHandler = new AdapterView.OnItemClickListener() {
    	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	    	   
    	            // Records the tapped position before resolving the target, following the same
    	            // order of checks as onClick.
    	            selectedIndex = position; 
    	                
    				BT_item tappedItem = childItems.get(position); 

    				String loadScreenWithItemId = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithItemId", "");
    				String loadScreenWithNickname = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithNickname", "");
    				
    				if(loadScreenWithItemId.equalsIgnoreCase("none")){
    					//Do nothing. 
    				}else{
    				
    					BT_item tapScreenLoadObject = null; 
  	
    					if((loadScreenWithItemId.length() > 1) && !loadScreenWithItemId.equalsIgnoreCase("none")){ 
    						BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\""); 
    						tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
    					}else if(loadScreenWithNickname.length() > 1){ 
    						BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\""); 
    						tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
    					}else{ 
    						try{
    							JSONObject obj = tappedItem.getJsonObject(); 
    							if(obj.has("loadScreenObject")){
    								BT_debugger.showIt(fragmentName + ":handleItemTap button loads screen object configured with JSON object."); 
    								JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject"); 
    								tapScreenLoadObject = new BT_item(); 
    								
    								if(tmpLoadScreen.has("itemId")) tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId")); 
    								if(tmpLoadScreen.has("itemNickname")) tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname")); 
    								if(tmpLoadScreen.has("itemType")) tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
    								if(obj.has("loadScreenObject")) tapScreenLoadObject.setJsonObject(tmpLoadScreen);
    								}
    							}catch(Exception e){
    								BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
    							}
    														
    						}
    					if(tapScreenLoadObject != null){
    						loadScreenObject(tappedItem, tapScreenLoadObject); 
    					}else{
    						BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
    						showAlert(
    							community2go_appDelegate.getApplication().getString(R.string.errorTitle), 
    							community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected)); 
    					}
    				}

    				
    	        }
    	        };

    	        //Set up list view function. 
    	  		myListView.setOnItemClickListener(thelistItemClickHandler); 
    		 
   			 	// The adapter reads childItems live through getCount, so a new adapter shows the
   			 	// current items.
   			 	childItemAdapter = new ChildItemAdapter();
   			 	myListView.setAdapter(childItemAdapter);
   			 	myListView.invalidate();

    	}else{
    		
    		
    		BT_debugger.showIt(fragmentName + ":layoutButtons"); 
    		
    		Display display = ((WindowManager) community2go_appDelegate.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
    		int deviceWidth = 0; 
    		deviceWidth = display.getWidth();  //deprecated
    		
    		BT_debugger.showIt(fragmentName + ":Device width in Layout Buttons is " + deviceWidth);
    		
    		// getButton inserts into buttonSquares at each button's index, which needs the list to
    		// be empty before index 0 is added.
    		buttonBoxes.clear(); 
    		buttonSquares.clear(); 
    		buttonImages.clear(); 
    	
    		int numButtons = childItems.size(); 
    		int cnt = 0; 

    		//Layout from top to bottom. 
    			ViewGroup.LayoutParams trLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    			
    			// More than one item forces two buttons per row over any theme or style value; a
    			// single item keeps the configured count.
    			if(numButtons >1){
    				buttonsPerRow = 2; 
    			}
    			
    			// With more than one per row the width percentage is reset to 100, which turns off
    			// the percentage sizing below; the field keeps the new value for later layouts.
    			if(buttonsPerRow > 1){
    				buttonWidth = 100; 
    			}
    		boolean usingTable = true; 	
    		tableLayout.setPadding(0, buttonPadding, 0, 0); 
    		// Removes the rows of any earlier layout before new ones are added.
    		tableLayout.removeAllViews();
    		int tmpRowCounter = 0; 
    		cnt = 0; 
    		// Each pass builds one table row and fills it with up to cols buttons.
    		while(cnt < numButtons){
    				
    			//handle landscape here
    			int cols;
    			// Landscape doubles the columns and splits the width between them. Example: width
    			// 1280, padding 5 and 2 per row give cols 4 and a size of (1280 - 25) / 4 = 313
    			// after integer division.
    			if(community2go_appDelegate.rootApp.getRootDevice().getDeviceOrientation().equalsIgnoreCase("landscape")){
    				cols = (int)buttonsPerRow * 2;
					buttonSize = (deviceWidth - (buttonPadding * ((2*buttonsPerRow)+1)))/(2*buttonsPerRow); 
					BT_debugger.showIt(fragmentName + "This is landscape and buttonSize is" +buttonSize+ " The deviceWidth is "+deviceWidth);

    			}else{//portrait
    				cols = (int)this.buttonsPerRow; 
					// Example: portrait width 720, padding 5 and 2 per row give (720 - 15) / 2 =
					// 352 after integer division.
					buttonSize = (deviceWidth - (buttonPadding * (buttonsPerRow+1)))/buttonsPerRow; //equal spread
					BT_debugger.showIt(fragmentName + ": This is portrait and buttonSize is "+buttonSize+" The deviceWidth is "+deviceWidth);

    			}
    			
				double percent = 0; 
				// A width other than 100 means a percentage of the whole display. Example: 80 on a
				// 720 pixel display gives a size of 576.
				if((int)buttonWidth != 100){
					//The percent value applies to the total width of the screen
					 percent = buttonWidth/100.0;
					double percentOfDeviceWidth = percent * ((double)deviceWidth); 
					buttonSize = (int)percentOfDeviceWidth; //values need to be ints 
				}
				
				int left = this.buttonPadding;
				// A single button per row is centred. With the width left at 100 the percent stays
				// 0, so this also applies: width 720 and padding 5 give a size of 710 and left =
				// (720 - 710) / 2 = 5; with 80 percent, left = (720 - 576) / 2 = 72.
				if((percent < 1.0) && (this.buttonsPerRow < 2)){
					//Center a single button
					left = (deviceWidth - this.buttonSize)/2;
				}
				
    			TableRow tr = null;
    			// The counter is reset to 0 whenever it reaches buttonsPerRow, so with at least
    			// one button per row this test holds on each pass and each pass gets a new row.
    			if(tmpRowCounter < this.buttonsPerRow){
    				BT_debugger.showIt("in if statement");
    				tr = new TableRow(getActivity()); 
    				tr.setLayoutParams(trLp); 
    				tr.setPadding(0, 0, this.buttonPadding, this.buttonPadding);
    				
    			}
    			
    			tmpRowCounter++; 
    			if(tmpRowCounter >= this.buttonsPerRow){
    				tmpRowCounter = 0; 
    			}
    			
    			// The inner loop stops adding once all items are placed, so the last row may be
    			// short.
    			for(int c = 0; c < cols; c++){ 
    					if(cnt < numButtons){
    						BT_item tmpItem = this.childItems.get(cnt); 
    					
    						// The width passed is the offset plus the size, matching the cell
    						// width used for the row below.
    						RelativeLayout buttonBox = getButton(tmpItem, cnt, left+this.buttonSize, this.buttonHeight, 0, 0);
    						// The left padding pushes the button's contents right inside a cell
    						// that is that much wider.
    						buttonBox.setPadding(left,0,0,0);
    						
    						buttonBoxes.add(buttonBox); 
    						// The extra buttonPadding in the cell height leaves the vertical gap
    						// between rows.
    						tr.addView(buttonBox, this.buttonSize+left, this.buttonHeight+this.buttonPadding); 
    						cnt++;
    						
    					}
    				}
    		      
    			BT_debugger.showIt("third");
    				tableLayout.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT)); 
    				}
									
					// Each spacer row is one empty square of the last computed buttonSize, adding
					// three times that height below the buttons; with no items buttonSize keeps
					// its earlier value.
					if(usingTable){
						//Add three empty rows below the buttons
						for(int t = 0; t < 3; t++){

							TableRow tr = new TableRow(getActivity()); 
							tr.setPadding(0, 0,0,0);
							RelativeLayout buttonBox = new RelativeLayout(getActivity()); 
							//This constrains the size. 
							buttonBox.setMinimumWidth(this.buttonSize);
							buttonBox.setMinimumHeight(this.buttonSize);
  						
	    					tr.addView(buttonBox, this.buttonSize, this.buttonSize); 
					
	    					tableLayout.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT)); 
						}
					tableLayout.invalidate(); 
					}

    	}
 
		// Runs after both branches, closing any progress indicator shown while the data
		// downloaded.
		hideProgress(); 

	}

    
    /**
     * Builds one button: a box holding a coloured, rounded background, an invisible Button inside
     * it whose id is the index, and an optional label. The background is sized by the field
     * buttonSize and the height parameter, while the box and the Button use the width and height
     * parameters as minimums.
     */
    public RelativeLayout getButton(BT_item buttonJSON, int buttonIndex, int buttonWidth, int buttonHeight, int buttonPadding, int addHeight){
    	BT_debugger.showIt("button index is :"+buttonIndex+", buttonWidth is: "+buttonWidth+", buttonHeight is" + buttonHeight+ " and buttonPadding is: "+buttonPadding);
    	BT_debugger.showIt("in getbutton");
    	String titleText = BT_strings.getJsonPropertyValue(buttonJSON.getJsonObject(), "titleText", ""); 
    	
    	if(community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice() == true){
    	}
    	
    	RelativeLayout buttonBox = new RelativeLayout(getActivity());
    	BT_debugger.showIt("got the button box");
    	RelativeLayout bgColor = new RelativeLayout(getActivity());

    	RelativeLayout.LayoutParams bgColorlp = new RelativeLayout.LayoutParams(buttonSize, buttonHeight); 
   		bgColorlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 

   			String buttonBackgroundColor = this.buttonDefaultBackgroundColor; 
   			// The cast below needs the rounded_corner resource to be a shape drawable, which
   			// yields a GradientDrawable.
   			bgColor.setBackgroundResource(R.drawable.rounded_corner);
			GradientDrawable drawable = (GradientDrawable) bgColor.getBackground();
				drawable.setColor(BT_color.getColorFromHexString(buttonBackgroundColor));
				// GradientDrawable takes the radius in pixels, so the configured value is used as
				// pixels without conversion.
				drawable.setCornerRadius(cornerRadius);

			buttonBox.addView(bgColor, bgColorlp); 
		
			buttonBox.setMinimumHeight(buttonHeight);
			buttonBox.setMinimumWidth(buttonWidth);

			
			BT_debugger.showIt("just before the create an invisible button bit");
			  //Create an invisible button on top of each object
	        Button b = new Button(getActivity());
	        b.setBackgroundColor(Color.TRANSPARENT); //comment this out to see the button (it will layer over other stuff)
	        b.setOnClickListener(this); //You need to have declared the class as implements View.OnClickListener
	        // This id is what onClick reads back as the index.
	        b.setId(buttonIndex); 
	        b.setMinimumWidth(buttonWidth); 
	        b.setMinimumHeight(buttonHeight);
	        b.setMaxHeight(buttonHeight); 
	        b.setMaxWidth(buttonWidth); 
	        
	    		BT_debugger.showIt("before the buttonsquares add section");
	            BT_debugger.showIt("button index is "+buttonIndex+", and bgcolor is "+bgColor);
	            BT_debugger.showIt("buttons squares is "+buttonSquares);
	        // Inserting at the index needs every lower index to be filled already, which holds
	        // because layoutMenu clears the list and builds buttons in ascending order.
	        buttonSquares.add(buttonIndex, bgColor); 
		 
	        BT_debugger.showIt("after adding to button squares, title text length is "+titleText.length());
	        
	        //Put the text on the button after
	        if(titleText.length() > 0){
	        		TextView t = new AutoResizeTextView(getActivity()); 
		        		t.setHeight(buttonHeight);
		        		t.setWidth(buttonWidth);
		        		t.setGravity(Gravity.CENTER);
		        		t.setTextColor(BT_color.getColorFromHexString(this.buttonLabelFontColor));
		        		// TextView.setTextSize with a plain float uses scaled pixels, applied to
		        		// the size already multiplied by the width factor.
		        		t.setTextSize(this.buttonLabelFontSize);
		        			        	
		        		// Long titles wrap to at most two lines, and the auto-resizing view
		        		// shrinks text to fit the box.
		        		t.setMaxLines(2); 
			        	t.setText(titleText);
	        			
	        		buttonBox.addView(t);
	       
	        }
	        
	        BT_debugger.showIt("about to the do button opacity");
	        //set the opacity here
	        if(buttonOpacity > 0){
	        		// Converting through a string gives the same value as buttonOpacity / 100.0.
	        		double useAlpha = Double.parseDouble(buttonOpacity+"") / 100.0; 
	        		Animation opacityAnimation = new AlphaAnimation(1f, (float)useAlpha);
	        			opacityAnimation.setFillAfter(true);
	    	        	bgColor.startAnimation(opacityAnimation); 
	        }
	        
	        BT_debugger.showIt("about to add the view to bgcolor");
	        bgColor.addView(b);
		
         return buttonBox; 
    
 	   }
    /**
     * Replaces childItems. An empty string reads the childItems array of the screen's own JSON,
     * any other string is parsed and its childItems array used. Each entry becomes a BT_item, with
     * itemId and itemType set only when present. An exception is logged and keeps the items added
     * before it, and the menu is laid out in every case.
     */
    public void parseScreenData(String theJSONString){
		BT_debugger.showIt(this.fragmentName + ":parseScreenData"); 
		
		//Clear and parse screen data. 
		try{
			// Clearing first makes a repeated parse replace the items rather than append to them.
			childItems.clear(); 
			
			JSONArray items = null; 
			if(theJSONString.length() < 1){
				BT_debugger.showIt("json string empty, looking for child items in config file");
				if(this.screenData.getJsonObject().has("childItems")){
					BT_debugger.showIt("child items found in the string"); 
					items = this.screenData.getJsonObject().getJSONArray("childItems"); 
					
				}
			}else{
				JSONObject raw = new JSONObject(theJSONString); 
				if(raw.has("childItems")){
					items = raw.getJSONArray("childItems");  
				}
			}
			if(items != null){
				for (int i = 0; i < items.length(); i++){
					JSONObject tmpJson = items.getJSONObject(i); 
			
					//Parse JSON and build up list of items to place as items. 
					BT_item tmpItem = new BT_item(); 
					if(tmpJson.has("itemId")) tmpItem.setItemId(tmpJson.getString("itemId")); 
					if(tmpJson.has("itemType")) tmpItem.setItemType(tmpJson.getString("itemType"));
					// The whole entry becomes the item's JSON, which is where getView, getButton
					// and the tap handlers read titleText, icons and the target screen.
					tmpItem.setJsonObject(tmpJson);
				
					childItems.add(tmpItem); 
				}
			}else{
				BT_debugger.showIt(this.fragmentName + ":parseScreenData NO CHILD ITEMS?"); 
			}
		}catch (Exception e){
			BT_debugger.showIt(this.fragmentName + ":parseScreenData EXCEPTION " + e.toString()); 

		}
		
		
		AdapterView.OnItemClickListener listItemClickHandler = new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	      
	            
				BT_item tappedItem = childItems.get(position); 
			
				
				String titleText = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "titleText", "");
				String loadScreenWithItemId = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithItemId", "");
				String loadScreenWithNickname = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "loadScreenWithNickname", "");
				
				if(loadScreenWithItemId.equalsIgnoreCase("none")){
					//Do nothing. 
				}else{
				
					BT_item tapScreenLoadObject = null; 
					
					if((loadScreenWithItemId.length() > 1) && !loadScreenWithItemId.equalsIgnoreCase("none")){ 
						BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\""); 
						tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
					}else if(loadScreenWithNickname.length() > 1){ 
						BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\""); 
						tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
					}else{ 
						try{
							JSONObject obj = tappedItem.getJsonObject(); 
							if(obj.has("loadScreenObject")){
								BT_debugger.showIt(fragmentName + ":handleItemTap button loads screen object configured with JSON object."); 
								JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject"); 
								tapScreenLoadObject = new BT_item(); 
								
								if(tmpLoadScreen.has("itemId")) tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId")); 
								if(tmpLoadScreen.has("itemNickname")) tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname")); 
								if(tmpLoadScreen.has("itemType")) tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
								if(obj.has("loadScreenObject")) tapScreenLoadObject.setJsonObject(tmpLoadScreen);
								}
							}catch(Exception e){
								BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
							}
														
						}
					if(tapScreenLoadObject != null){
						loadScreenObject(tappedItem, tapScreenLoadObject); 
					}else{
						BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
						showAlert(
							community2go_appDelegate.getApplication().getString(R.string.errorTitle), 
							community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected)); 
					}
				}
			
	        }
	    };
			
		
			// Lays out the newly parsed items.
			layoutMenu(); 
	}


   	/**
   	 * Shows the progress indicator and, when a data URL longer than one character exists, starts a
   	 * download thread whose result arrives in downloadScreenDataHandler; the menu refreshes from
   	 * there.
   	 */
   	public void refreshScreenData(){
		BT_debugger.showIt(this.fragmentName + ":refreshScreenData"); 
		showProgress(null, null);

		
		if(dataURL.length() > 1){
			downloadScreenDataWorker = new DownloadScreenDataWorker(); 
			downloadScreenDataWorker.setDownloadURL(dataURL); 
			downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);  
			// The running flag is set before start so the thread begins in the running state.
			downloadScreenDataWorker.setThreadRunning(true); 
			downloadScreenDataWorker.start(); 
		}else{
			BT_debugger.showIt(this.fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading."); 

		}
	
	}
    
	/**
	 * The refresh action with id 1 is offered only for screens with a data URL;
	 * onOptionsItemSelected matches that id.
	 */
	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater){
		BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu JSON itemId: \"" + this.screenItemId + "\""); 	
		
		if(dataURL.length() > 1){
			MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.refreshScreenData)); 
			menuItem.setIcon(BT_fileManager.getDrawableByName("bt_refresh.png")); 
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		}
		super.onCreateOptionsMenu(menu, inflater);
	}
    
	/**
	 * Id 1 is the refresh item added in onCreateOptionsMenu; any other id goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false; 
		BT_debugger.showIt(fragmentName + ":onOptionsItemSelected JSON itemId: \"" + this.screenItemId + "\" Selected Item's Id: " + item.getItemId()); 	

		switch(item.getItemId())
		{
			case 1: 
						//user wants to refresh screen data. 
						refreshScreenData();
						result = true;
						break;
			default:
					result = super.onOptionsItemSelected(item); 
		};

		return result; 
	}
	
	/**
	 * List adapter over childItems. The view fields are shared by all rows and overwritten on each
	 * getView call, so they only hold the row being filled at that moment.
	 */
	private class ChildItemAdapter extends BaseAdapter{

		Drawable chevron_detailsDrawable = null; 
		Drawable chevron_arrowDrawable = null; 
		
		TextView titleView = null; 
		TextView descriptionView = null; 
		ImageView iconView = null; 
		ImageView indicatorView = null; 
		
		@Override
		public int getCount() {
			return childItems.size(); 
		}

		@Override
		public Object getItem(int position) {
			// A position equal to the item count returns null, and in getItemId -1; any other
			// position indexes childItems directly.
			return (position == childItems.size()) ? null : childItems.get(position); 
		}

		@Override
		public long getItemId(int position) {
			return (position == childItems.size()) ? -1 : childItems.get(position).getItemIndex(); 
		}

		/**
		 * Reuses a recycled row when one is given. The chevron drawables are loaded when a new row
		 * is inflated and kept in the adapter for later rows. Colours and sizes are applied only
		 * when configured, so empty strings and zero sizes keep the layout's values.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView; 
			
			//Get the item
			BT_item tmpItem = childItems.get(position); 
			String titleText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", ""); 
			String descriptionText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "descriptionText", ""); 
			String rowAccessoryType = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "rowAccessoryType", ""); 
			
			if(rowView == null){
				chevron_detailsDrawable = BT_fileManager.getDrawableByName("bt_chevron_details.png");
				chevron_arrowDrawable = BT_fileManager.getDrawableByName("bt_chevron_arrow.png");
				
				LayoutInflater inflater = (LayoutInflater)community2go_appDelegate.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				rowView = inflater.inflate(R.layout.ew_dbmenu_row, parent, false); 
			}
			
			//Create or get the row again. 
			titleView = (TextView)rowView.findViewById(R.id.titleView); 
			descriptionView = (TextView)rowView.findViewById(R.id.descriptionView); 
			iconView = (ImageView)rowView.findViewById(R.id.iconView); 
			indicatorView = (ImageView)rowView.findViewById(R.id.indicatorView); 
			// The tag lets code holding only the row view find its item.
			rowView.setTag(tmpItem);
			
			if(listBackgroundColor.length() > 0){
				rowView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor)); 
			}
			
			if(listTitleFontColor.length() > 0){
				titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor)); 
			}
			if(listDescriptionFontColor.length() > 0){
				descriptionView.setTextColor(BT_color.getColorFromHexString(listDescriptionFontColor)); 
			}
			if(listTitleFontSize > 0){
				titleView.setTextSize((float)listTitleFontSize); 
			}
			if(listDescriptionFontSize > 0){
				descriptionView.setTextSize((float)listDescriptionFontSize); 
			}
			titleView.setText(titleText); 
			descriptionView.setText(descriptionText); 


			Drawable icon = null; 
			boolean getRemoteImage = false; 
			boolean foundIcon = false; 
			String tmpIconName = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "iconName", "");
			String tmpIconURL = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "iconURL", ""); 
			// A named icon wins over a URL. A URL icon is loaded by BT_imageLoader straight into
			// iconView, so no drawable is set here for it.
			if(tmpIconName.length() > 0){
				icon = BT_fileManager.getDrawableByName(tmpIconName); 
				foundIcon = true;
			}else if(tmpIconURL.length() > 0){
				if(iconView != null){
					//Download icon here. 
					BT_imageLoader.loadImage(getActivity(), tmpItem, iconView, tmpIconURL);
					getRemoteImage = true; 
					foundIcon = true;
				}
			}else{
				icon = null; 
			}
	
			
			// Only named icons are set here; remote ones arrive through the loader.
			if(foundIcon){
				if(!getRemoteImage){
					iconView.setImageDrawable(icon); 
				}
				
			}
			// Rows with neither an icon name nor an icon URL hide the icon view.
			if(!foundIcon){
				iconView.setVisibility(View.GONE); 
			}else{
				iconView.setVisibility(View.VISIBLE); 

			}
			// "none" hides the indicator, "details" shows the details chevron, and any other
			// value, empty included, shows the arrow.
			if(rowAccessoryType.equalsIgnoreCase("none")){
				indicatorView.setVisibility(View.GONE); 
			}else{
				indicatorView.setVisibility(View.VISIBLE); 
				if(rowAccessoryType.equalsIgnoreCase("details")){
					indicatorView.setImageDrawable(chevron_detailsDrawable); 
				}else{
					indicatorView.setImageDrawable(chevron_arrowDrawable); 
				}
			}
			
			// A row without a title shows no indicator.
			if(titleText.length() < 1){
				indicatorView.setVisibility(View.GONE); 
			}
			
			return rowView; 
		}
		
	}

	
    /**
     * Downloads the header image on its own thread. It stores the drawable in
     * myHeaderImageDrawable and then posts to downloadHeaderImageHandler, which applies it on the
     * handler's thread; the field must be written before the message is sent.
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
		
    	
    	public void run(){
    			
    		community2go_appDelegate.rootApp.setCurrentScreenData(screenData); 
    		
    		String useURL = BT_strings.mergeBTVariablesInString(imageURL); 
    		BT_debugger.showIt(fragmentName + ": downloading image from " + useURL); 

    		BT_downloader objDownloader = new BT_downloader(useURL); 
    				objDownloader.setSaveAsFileName(saveAsFileName); 
    			// The result may be null; the handler checks for that before using it.
    			myHeaderImageDrawable = objDownloader.downloadDrawable();    	

	        setThreadRunning(false); 
	         
	        downloadHeaderImageHandler.sendMessage(downloadHeaderImageHandler.obtainMessage()); 

    	} //end run

    	
    }
    
    /**
     * Downloads the screen data on its own thread. It writes the text to JSONData before posting,
     * so the handler always sees the finished result; the save-as name is the one onResume later
     * looks for in the cache.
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
		
    	
    	public void run(){
    			
    		community2go_appDelegate.rootApp.setCurrentScreenData(screenData); 
    		
    		// App variables are merged into the data URL before every download, so the request
    		// uses current values.
    		String useURL = BT_strings.mergeBTVariablesInString(dataURL); 
    		BT_debugger.showIt(fragmentName + ": downloading screen data from " + useURL); 

    		BT_downloader objDownloader = new BT_downloader(useURL); 
    				objDownloader.setSaveAsFileName(saveAsFileName); 
    			// An empty result here makes the handler show the download error alert.
    			JSONData = objDownloader.downloadTextData();    	

	        setThreadRunning(false); 
	         
	        downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage()); 

    	} //end run

    	
    }
    

    
    /**
     * Loads one button's image. It prefers imageName when longer than one character, otherwise a
     * file name derived from imageURL; a cached file is used when present, else the image is
     * downloaded from imageURL. The image is stored at buttonIndex in the list given to
     * setDrawableArray, but buttonImageHandler reads the fragment's own buttonImages, so both must
     * be the same list.
     */
    public class GetButtonImageWorkerThread extends Thread{ 
    	
    	private int buttonIndex = -1; 
    	private ArrayList<Drawable> buttonImages = null; 
    	
    	private String imageName = "";
    	private String imageURL = ""; 
    	
    	public void setButtonIndex(int buttonIndex){
    		this.buttonIndex = buttonIndex; 
    	}
    	
    	public void setDrawableArray(ArrayList<Drawable> buttonImages){
    		this.buttonImages = buttonImages; 
    	}
    	
    	public void setImageName(String imageName){
    		this.imageName = imageName; 
    	}
    	
    	public void setImageURL(String imageURL){
    		this.imageURL = imageURL; 
    	}
    	
    	public void run(){
    		
    		try{
    			
    			String useImageName = ""; 
    			
    			// Example: a name of "a" is too short, so the file name comes from the URL
    			// instead.
    			if(imageName.length() > 1){
    				useImageName = imageName; 
    			}else if(imageURL.length() > 1){
    				useImageName = BT_strings.getSaveAsFileNameFromURL(imageURL); 
    			}
    			Drawable buttonBackgroundImage = null; 
    			
    			if(useImageName.length() > 1){
        			
    				if(BT_fileManager.doesCachedFileExist(useImageName)){
    					BT_debugger.showIt(fragmentName + ":GetButtonImageWorkerThread using image from cache: \"" + useImageName + "\""); 
        				buttonBackgroundImage = BT_fileManager.getDrawableFromCache(useImageName); 
        				// set needs buttonIndex to be below the list's size; otherwise it throws,
        				// and the catch below logs the error without posting anything.
        				buttonImages.set(buttonIndex, buttonBackgroundImage); 
    				}else{
        				if(imageURL.length() > 1){
        					
        					if(useImageName.length() <= 1){
        						if(imageURL.length() > 1){
        							useImageName = BT_strings.getSaveAsFileNameFromURL(imageURL); 
        						}
        					}
        					
        					
        					BT_downloader objDownloader = new BT_downloader(imageURL); 
        						objDownloader.setSaveAsFileName(useImageName);
        					buttonBackgroundImage = objDownloader.downloadDrawable(); 
        					buttonImages.set(buttonIndex, buttonBackgroundImage); 
        			
        					// A failed download leaves a null image stored and sends no message,
        					// because of the check below.
        					if(buttonBackgroundImage == null){
        						BT_debugger.showIt(fragmentName + ":GetButtonImageWorkerThread NOT SAVING iamge to cache (null)"); 

        					}
        				}
    				}
    			}else{
    				BT_debugger.showIt(fragmentName + ":GetButtonImageWorkerThread this screen does not use a background image"); 
    				
    			}
    			
    			if(buttonBackgroundImage != null){
    				// The index travels in msg.what, which buttonImageHandler uses to find both
    				// the image and the button square.
    				buttonImageHandler.sendEmptyMessage(buttonIndex);
    				
    			}
    		}catch(Exception e){
    			BT_debugger.showIt(fragmentName + ":GetButtonImageWorkerThread Exception: " + e.toString());
    		}
    		
    	}
    }
    
}
