/*
 * Shows a list of notification topics built from JSON child items, and lets the user tap a row to
 * switch push-notification delivery for that topic on or off through the Parse SDK. onCreateView
 * reads the screen's style values and sets up the list and header image. onStart then either
 * parses the screen's own configuration JSON or starts DownloadScreenDataWorker, whose Handler
 * passes the downloaded text to parseScreenData on the Handler's thread. parseScreenData fills
 * childItems, takes a snapshot of the installation's Parse channels and installs the tap listener.
 * For each row, ChildItemAdapter reads a saved 0/1 flag from SharedPreferences, shows a tick when
 * it is 1 and re-sends the matching subscribe or unsubscribe call. The two worker threads hand
 * results to their Handlers through the shared JSONData and myHeaderImageDrawable fields, which
 * each thread sets before it posts its message.
 */
package com.elvotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener, so the list's scroll callbacks keep the current*
 * position fields below up to date.
 */
public class configure_UA_Notifications extends BT_fragment implements AbsListView.OnScrollListener {

    /**
     * Held so onStop can reach the running download and clear its running flag.
     */
    private DownloadScreenDataWorker downloadScreenDataWorker;
    /**
     * Set as the last step of onCreateView; onResume restores the tapped row only when this and
     * didLoadData are both true.
     */
    private boolean didCreate = false;
    /**
     * Becomes true only when parseScreenData finds a childItems array, and onStart loads data only
     * while it is false, so JSON without childItems is loaded again on every start.
     */
    private boolean didLoadData = false;
    /**
     * Written by the download thread and read by downloadScreenDataHandler; an empty string makes
     * the handler show an error alert instead of parsing.
     */
    private String JSONData = "";                                           //the data downloaded from web services

    /**
     * Backs ChildItemAdapter and the tap handler, which index it by list position; parseScreenData
     * clears and refills it.
     */
    private ArrayList<BT_item> childItems = null;                           //this screen's child items
    private ChildItemAdapter childItemAdapter;                              //used for the CUSTOM view

    private ListView myListView = null;

    /**
     * Stays -1 until a row is tapped; the tap handler stores the row position here for onResume to
     * reselect.
     */
    private int selectedIndex = -1;
    /**
     * An empty value means the rows come from the screen's own configuration JSON and nothing is
     * downloaded.
     */
    private String dataURL = "";
    /**
     * Built from the item id, so an item id of "42" gives "42_screenData.txt"; the downloader
     * saves its copy under this name.
     */
    private String saveAsFileName = "";

    private String preventAllScrolling = "";
    private String listBackgroundColor = "";
    private String listRowBackgroundColor = "";
    private String listRowSelectionStyle = "";
    private String listTitleFontColor = "";
    private String listRowSeparatorColor = "";
    /**
     * The activity, captured in onCreateView, which the adapter uses to open the preferences
     * holding each topic's checked flag.
     */
    Context mycontext;



    private ArrayList<String> taglist = null;

    /**
     * Snapshot of the installation's channels, taken at the start of parseScreenData; getView
     * checks it before unsubscribing, and taps do not refresh it.
     */
    String[] parsechannelsarray;

    /**
     * All four hold -1 until the list first calls onScroll or onScrollStateChanged.
     */
    int currentFirstVisibleItem = -1;
    int currentVisibleItemCount = -1;
    int currentTotalItemCount = -1;
    int currentScrollState = -1;

    /**
     * Filled from style strings through Integer.parseInt, so a style value that is not a whole
     * number throws NumberFormatException in onCreateView.
     */
    private int listRowHeight = 0;
    private int listTitleHeight = 0;
    private int listTitleFontSize = 0;

    private ImageView headerImageView = null;
    private String imageFileName = "";
    private String imageURL = "";
    /**
     * Shared between DownloadHeaderImageWorker, which assigns it, and downloadHeaderImageHandler,
     * which reads it after the worker's message arrives.
     */
    private Drawable myHeaderImageDrawable = null;
    private DownloadHeaderImageWorker downloadHeaderImageWorker;
    private ArrayList<String> tagsfromairship;


    Button launchButton;


    // ############################################################
    // ############################################################
    // OVERRIDES
    // ############################################################
    // ############################################################

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Logs the id, type and nickname of the screen item that drives this fragment.
        BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType() + "\" itemNickname: \"" + screenData.getItemNickname() + "\"");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View thisScreensView = inflater.inflate(R.layout.configure_ua_notifications, container, false);

        // ########################################
        // get the data for this screen
        // ########################################
        mycontext = getActivity();
        childItems = new ArrayList<BT_item>();
        // Missing dataURL resolves to "", which selects the configuration-JSON path in onStart.
        dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");



        taglist = new ArrayList<String>();
        BT_debugger.showIt("this is the data url");
        BT_debugger.showIt(dataURL);



        // setup the filename
        saveAsFileName = screenData.getItemId() + "_screenData.txt";
        // With no URL for this screen, a copy saved by an earlier download is removed so it is not
        // left under this screen's file name.
        if (dataURL.length() < 1) {
            // no data_url exists for this screen, so delete any stored file
            BT_fileManager.deleteFile(saveAsFileName);
        }

        // ########################################
        // get this screen's style and the backgrounds
        // ########################################

        listBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listBackgroundColor", "0");
        // Each style lookup falls back to the given default; the colour defaults of "clear" are
        // later passed to BT_color unchanged.
        preventAllScrolling = BT_strings.getStyleValueForScreen(screenData, "preventAllScrolling", "0");
        listBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listBackgroundColor", "clear");
        listRowBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listRowBackgroundColor", "clear");
        listRowSelectionStyle = BT_strings.getStyleValueForScreen(screenData, "listRowSelectionStyle", "");
        listTitleFontColor = BT_strings.getStyleValueForScreen(screenData, "listTitleFontColor", "");
        listRowSeparatorColor = BT_strings.getStyleValueForScreen(screenData, "listRowSeparatorColor", "clear");

        // Large devices read the LargeDevice keys with defaults 70, 60 and 25; other devices read
        // the SmallDevice keys with defaults 50, 50 and 22.
        if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
            // large device
            listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listRowHeightLargeDevice", "70"));
            listTitleHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleHeightLargeDevice", "60"));
            listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeLargeDevice", "25"));
            imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
            imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
        } else {
            // small device
            listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listRowHeightSmallDevice", "50"));
            listTitleHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleHeightSmallDevice", "50"));
            listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeSmallDevice", "22"));
            imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
            imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
        }

        // setup the listview
        myListView = (ListView) thisScreensView.findViewById(R.id.listView);
        // Makes this fragment receive onScroll and onScrollStateChanged, which store the list's
        // position and state.
        myListView.setOnScrollListener(this);
        myListView.setVerticalScrollBarEnabled(false);
        myListView.setHorizontalScrollBarEnabled(false);
        myListView.setFastScrollEnabled(false);
        myListView.setSmoothScrollbarEnabled(false);
        // set the adapter but we may override this after data is downloaded
        childItemAdapter = new ChildItemAdapter();
        // childItems is still empty here, so the list shows no rows until parseScreenData refills
        // the list and sets this adapter again.
        myListView.setAdapter(childItemAdapter);

        // set the style
        preventAllScrolling = "1";
        if (preventAllScrolling.equalsIgnoreCase("1")) {
        }
        // The cache colour hint is given the same colour as the background so rows are not drawn
        // over a different colour while the list scrolls.
        if (listBackgroundColor.length() > 0) {
            // set the listview cacheColorHint and background color
            myListView.setCacheColorHint(BT_color.getColorFromHexString(listBackgroundColor));
            myListView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
        }
        if (listRowSeparatorColor.length() > 0) {
            // set the row separator color
            ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
            myListView.setDivider(dividerColor);
            // Separator lines are one pixel tall in the configured separator colour.
            myListView.setDividerHeight(1);
        }

        // default header image
        if (imageFileName.length() < 1 && imageURL.length() < 1) {
            // When neither a file name nor a URL is configured, a bundled header image is used, so
            // the file-name branch below is taken.
            imageFileName = "menuheaderimg.png";
        }

        // ########################################
        // get the header image views aand load the header image
        // ########################################

        // get the linear layout container; we hide or show it depending on if an image is present
        LinearLayout headerImageContainer = (LinearLayout) thisScreensView.findViewById(R.id.headerImageContainer);

        // get the header image view
        headerImageView = (ImageView) thisScreensView.findViewById(R.id.headerImageView);

        // Without a header image view the whole header container is removed from the layout with
        // GONE, so it takes no space.
        if (headerImageView != null) {
            // header imageview exists

            // fit image
            headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // hide the header imageview (we will show it once the image is loaded)
            headerImageView.setVisibility(View.INVISIBLE);

            // load the image from a resource file name OR the cache, else download and cache
            if (imageFileName.length() > 1) {
                // use filename as the image
                BT_debugger.showIt(fragmentName + ": header image exists in resources folder: \"" + imageFileName + "\"");
                // A file name of more than one character takes priority over imageURL; the image
                // is drawn only if a drawable is found under that name.
                myHeaderImageDrawable = BT_fileManager.getDrawableByName(imageFileName);
                if (myHeaderImageDrawable != null) {
                    this.setHeaderDrawable(myHeaderImageDrawable);
                }
            } else if (imageURL.length() > 1) {
                // use URL as the image
                String cachedFileName = BT_strings.getSaveAsFileNameFromURL(imageURL);
                BT_debugger.showIt(fragmentName + ": checking cache for header image: \"" + cachedFileName + "\"");
                // A cached copy is shown at once; otherwise DownloadHeaderImageWorker fetches and
                // saves it, and downloadHeaderImageHandler shows it later.
                if (BT_fileManager.doesCachedFileExist(cachedFileName)) {
                    // image exists in the cache
                    BT_debugger.showIt(fragmentName + ": header image exists in the cache: \"" + cachedFileName + "\"");
                    myHeaderImageDrawable = BT_fileManager.getDrawableFromCache(cachedFileName);
                    if (myHeaderImageDrawable != null) {
                        this.setHeaderDrawable(myHeaderImageDrawable);
                    }
                } else {
                    // image needs to be downloaded and cached
                    BT_debugger.showIt(fragmentName + ": header image does not exist in the cache, downloading from: \"" + imageURL + "\" then saving as: " + cachedFileName + "\"");
                    // The worker saves the download under cachedFileName, so the next visit finds
                    // it through doesCachedFileExist.
                    downloadHeaderImageWorker = new DownloadHeaderImageWorker();
                    downloadHeaderImageWorker.setDownloadURL(imageURL);
                    downloadHeaderImageWorker.setSaveAsFileName(cachedFileName);
                    downloadHeaderImageWorker.setThreadRunning(true);
                    downloadHeaderImageWorker.start();
                }
            }
        } else {
            // hide header container (there is no header imageview)
            if (headerImageContainer != null) {
                headerImageContainer.setVisibility(View.GONE);
            }
        }

        // Read by onResume together with didLoadData.
        didCreate = true;

        return thisScreensView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BT_debugger.showIt(fragmentName + ":onActivityCreated Screen Id: \"" + screenData.getItemId() + "\"");
    }

    @Override
    public void onStart() {
        super.onStart();
        BT_debugger.showIt(fragmentName + ":onStart");

        if (childItemAdapter == null) {
            // Creates the adapter again if the fragment reaches onStart without one.
            childItemAdapter = new ChildItemAdapter();
        }

        // #####################################################################
        // check if the data has already been loaded
        // if it not been loaded, then load from downloaded data or from app configuration
        // #####################################################################
        if (didLoadData == false) {
            // has not already created screen

            // #########################
            // save as file name
            // #########################
            BT_debugger.showIt(fragmentName + ":onStart not already created screen");
            // saveAsFileName is the item id plus "_screenData.txt", so this test passes whenever
            // onCreateView has run.
            if (saveAsFileName.length() > 1) {
                // SAVE AS FILE NAME IS NOT EMPTY
                BT_debugger.showIt(fragmentName + ":onStart saveasfilename not empty");

                // #########################
                // data url exists, so download the data
                // #########################
                if (dataURL.length() > 1) {
                    // data url exist
                    BT_debugger.showIt(fragmentName + ":onStart downloading screen data from URL");
                    // Only starts a download here; parsing happens later, when
                    // downloadScreenDataHandler receives the worker's message.
                    this.refreshScreenData();

                } else {
                    // data url does not exist
                    BT_debugger.showIt(fragmentName + ":onStart using data from app's configuration file");
                    // The empty string tells parseScreenData to read childItems from this screen's
                    // own JSON object.
                    this.parseScreenData("");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the tapped row when the user returns to the screen, but only once the view
        // exists and data has loaded.
        if (didCreate == true && didLoadData == true) {
            if (selectedIndex > -1) {
                if (myListView != null) {
                    if (myListView.getAdapter().getCount() >= selectedIndex) {
                        // Focus from touch is taken before setSelection, which then moves the list
                        // to the stored row.
                        myListView.requestFocusFromTouch();
                        myListView.setSelection(selectedIndex);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop download
        if (downloadScreenDataWorker != null) {
            // Clears the running flag of any download started by refreshScreenData when the screen
            // stops.
            downloadScreenDataWorker.setThreadRunning(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BT_debugger.showIt(fragmentName + ":onDestroy");
        // onSaveInstanceState is called with null here, which passes null to the superclass and
        // logs the screen id.
        this.onSaveInstanceState(null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        BT_debugger.showIt(fragmentName + ":onSaveInstanceState Screen Id: \"" + screenData.getItemId() + "\"");
    }

    // ############################################################
    // ############################################################
    // IMPLEMENT SCROLL LISTENER
    // ############################################################
    // ############################################################

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stores the new scroll state before isScrollCompleted compares it with SCROLL_STATE_IDLE.
        this.currentScrollState = scrollState;
        this.isScrollCompleted();
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.currentFirstVisibleItem = firstVisibleItem;
        this.currentVisibleItemCount = visibleItemCount;
        this.currentTotalItemCount = totalItemCount;
    }

    /**
     * The end test holds once the visible rows reach the last item, for example first visible 10
     * plus 8 visible against 18 total gives 18 >= 18.
     */
    public void isScrollCompleted() {
        if (this.currentFirstVisibleItem + this.currentVisibleItemCount >= this.currentTotalItemCount) {
            if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
            }
        }
    }

    // ############################################################
    // ############################################################
    // PARSE THE SCREEN'S JSON DATA
    // ############################################################
    // ############################################################


    public void parseScreenData(String theJSONString) {
        // The channels list is read before the JSON so parsechannelsarray exists before childItems
        // has rows and getView can run.
        List<Object> parsechannels = ParseInstallation.getCurrentInstallation().getList("channels");
        BT_debugger.showIt("this is the list of channels from parse" + parsechannels);

        BT_debugger.showIt(fragmentName + ":parseScreenData");

        // an installation without channels has no list yet
        if (parsechannels == null) {
            parsechannels = new ArrayList<Object>();
        }

        // Copies the channel names into a String array sized to the list, e.g. two channels give a
        // two-slot array; getView tests membership with Arrays.asList.
        parsechannelsarray = new String[parsechannels.size()];
        int i = 0;

        for (Iterator<Object> iterator = parsechannels.iterator(); iterator.hasNext();) {
            String curVal = (String) iterator.next();
            parsechannelsarray[i] = curVal;
            i++;
        }


        // Any JSON error is logged and swallowed, and the listener and adapter below are set up
        // anyway with whatever rows were added before the error.
        try {

            // #########################
            // empty the childItems arraylist it will be filled from the JSON
            // #########################
            childItems.clear();
            JSONObject tmpJson = new JSONObject();
            JSONArray jsonChildItems = null;

            // An empty string selects the screen's configuration JSON; any other string is parsed
            // as the downloaded document.
            if (theJSONString.length() < 1) {
                // use local JSON data
                if (screenData.getJsonObject().has("childItems")) {
                    jsonChildItems = screenData.getJsonObject().getJSONArray("childItems");
                }
            } else {
                // get from remote data
                tmpJson = new JSONObject(theJSONString);
                if (tmpJson.has("childItems")) {
                    jsonChildItems = tmpJson.getJSONArray("childItems");
                }
            }

            // #########################
            // read all the items
            // #########################
            if (jsonChildItems != null) {
                // Each entry becomes a BT_item holding its whole JSON object, which the adapter
                // and tap handler later read titleText and rowAccessoryType from.
                for (int ii = 0; ii < jsonChildItems.length(); ii++) {

                    tmpJson = jsonChildItems.getJSONObject(ii);
                    BT_item tmpItem = new BT_item();

                    // get the elements from this item json
                    if (tmpJson.has("itemId")) {
                        tmpItem.setItemId(tmpJson.getString("itemId"));
                    }
                    if (tmpJson.has("itemType")) {
                        tmpItem.setItemType(tmpJson.getString("itemType"));
                    }

                    // set jsonObject of this item
                    tmpItem.setJsonObject(tmpJson);

                    // add this item to the childItems
                    childItems.add(tmpItem);
                }

                // #########################
                // set the flag
                // #########################
                didLoadData = true;
            } else {
                // Leaves didLoadData false when there is no childItems array, so onStart loads
                // again next time.
                BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
            }
        } catch (Exception e) {
            BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
        }

        // #########################
        // setup the listener for tapping on a row
        // #########################
        AdapterView.OnItemClickListener listItemClickHandler = new AdapterView.OnItemClickListener() {
            // On tap, flips the saved flag for the row's title and sends the matching Parse
            // subscribe or unsubscribe call, then redraws the rows.
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                Context activity = getActivity();
                // flag this screen as target to redraw
                selectedIndex = position;
                // The list position indexes childItems directly, since the adapter maps position n
                // to childItems.get(n).
                BT_item tappedItem = childItems.get(position);

                // get item properties for tapped item

                String titleText = BT_strings.getJsonPropertyValue(tappedItem.getJsonObject(), "titleText", "");
                // Parse channel names here keep only letters and digits, so a title such as "Year
                // 7 & 8" becomes the channel "Year_7___8".
                String parsetitleText = titleText.replaceAll("[^a-zA-Z0-9]", "_");
                // toggle the saved checked state of the tapped tag
                if (titleText.length() > 1) {
                    // Titles of length 0 or 1 do nothing apart from the redraw below; the raw
                    // title, not the channel name, is the preferences key.
                    BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: tag notifications updating\"" + titleText + "\"");

                    // Each topic's flag is stored under its title, 1 meaning checked; a title that
                    // was never saved reads as 0.
                    SharedPreferences userPreferences = activity.getSharedPreferences("preference name", Context.MODE_PRIVATE);
                    ParseInstallation install = ParseInstallation.getCurrentInstallation();
                    List<Object> parsechannels = install.getList("channels");
                    BT_debugger.showIt("this is the list of channels from parse" + parsechannels);
                    int checked = userPreferences.getInt(titleText, 0);


                    // A flag of 1 means the topic is currently checked, so this tap unsubscribes
                    // and the flag is then set to 0.
                    if (checked == 1) {
                        // the tag is currently checked, so we must deselect
                        BT_debugger.showIt("its already on the list so we need to deslect");
                        Set<String> gettagsfromairship = new HashSet<String>();
                        // saveEventually asks Parse to store the installation change once it can,
                        // even if the device is offline now.
                        ParsePush.unsubscribeInBackground(parsetitleText);
                        ParseInstallation.getCurrentInstallation().saveEventually();

                        List<String> tagsfromairship = new ArrayList<String>(gettagsfromairship);
                        List<String> newtagsforairship = new ArrayList<String>();
                        for (int ii = 0; ii < tagsfromairship.size(); ii++) {
                            String mytag = tagsfromairship.get(ii);
                            BT_debugger.showIt("this is the tag from airship");
                            BT_debugger.showIt(mytag);
                            if (mytag.equals(titleText)) {
                                BT_debugger.showIt("found in the list of tags from airship, so not keeping it");
                            } else {
                                BT_debugger.showIt("didn't find a match so keeping it");
                                newtagsforairship.add(mytag);
                            }

                        }

                        Set<String> newTagSet = new HashSet<String>(newtagsforairship);
                        BT_debugger.showIt("updating airship with new array of tags");
                        SharedPreferences.Editor editor = userPreferences.edit();
                        // The Parse call above runs whatever the connection; only the saved flag
                        // depends on hasConnection, and when offline a toast is shown and the flag
                        // is left unchanged.
                        boolean connected = hasConnection();
                        if (connected == true) {
                            editor.putInt(titleText, 0);
                            editor.commit();
                        } else {
                            showToast("You need internet access for this operation", "short");
                        }


                    } else {
                        // the tag is not currently checked, so we must select
                        // subscribe to this tag's channel on parse
                        ParsePush.subscribeInBackground(parsetitleText);
                        // Subscribes to the topic's channel and asks Parse to store the
                        // installation, before the flag is switched to 1 below.
                        ParseInstallation.getCurrentInstallation().saveEventually();
                        Set<String> gettagsfromairship = new HashSet<String>();
                        configure_UA_Notifications.this.tagsfromairship = new ArrayList<String>();
                        List<String> tagsfromairship = new ArrayList<String>(gettagsfromairship);
                        tagsfromairship.add(titleText);
                        Set<String> tagsinairship = new HashSet<String>(tagsfromairship);
                        // As in the other branch, only the preference write waits for a
                        // connection; offline the flag stays 0 and a toast is shown.
                        boolean connected = hasConnection();
                        if (connected == true) {
                            SharedPreferences.Editor editor = userPreferences.edit();
                            editor.putInt(titleText, 1);
                            editor.commit();

                        } else {
                            showToast("You need internet access for this operation", "short");
                        }


                    }


                }

                // notifyDataSetChanged makes getView run again, so the tick follows the new flag
                // and the row re-sends its subscription call.
                BT_debugger.showIt("repainting the screen after a click");
                ((BaseAdapter) myListView.getAdapter()).notifyDataSetChanged();
            }
        };

        // initialize the listview
        myListView.setOnItemClickListener(listItemClickHandler);
        // Setting the adapter again after refilling childItems makes the list rebuild its rows
        // from the new data.
        myListView.setAdapter(childItemAdapter);
        myListView.invalidate();
        // Called on both the download path and the configuration path, after the rows are
        // attached.
        hideProgress();
    }


    // ############################################################
    // ############################################################
    // UTILTY METHODS
    // ############################################################
    // ############################################################

    // ##############################
    // downloads data
    // ##############################
    public void refreshScreenData() {
        // Shows the progress indicator, then starts DownloadScreenDataWorker; the result reaches
        // parseScreenData or an error alert through downloadScreenDataHandler.
        BT_debugger.showIt(fragmentName + ":refreshScreenData");

        // #########################
        // show the progress bar
        // #########################
        showProgress(null, null);

        // #########################
        // start thread to download
        // #########################
        if (dataURL.length() > 1) {
            // get the URL
            downloadScreenDataWorker = new DownloadScreenDataWorker();
            // The save-as name lets the downloader keep a copy of the response under this screen's
            // file name.
            downloadScreenDataWorker.setDownloadURL(dataURL);
            downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
            downloadScreenDataWorker.setThreadRunning(true);
            downloadScreenDataWorker.start();
        } else {
            // no URL for this screen
            BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
        }
    }

    // ############################################################
    // ############################################################
    // DOWNLOAD THREADS
    // ############################################################
    // ############################################################

    // ##############################
    // download worker Handler (parses the downloaded data)
    // ##############################
    Handler downloadScreenDataHandler = new Handler() {
        // Created as a field with the no-argument Handler constructor, so messages are handled on
        // the Looper of the thread that builds the fragment.
        public void handleMessage(Message msg) {
            if (getActivity() == null) return; // the screen was closed while its data loaded
            // this gets called from the thread when its done

            // #########################
            // parse:
            // #########################
            if (JSONData.length() < 1) {
                // An empty download result hides the progress indicator and shows an error alert
                // instead of parsing.
                hideProgress();
                showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
            } else {
                parseScreenData(JSONData);
            }
        }
    };

    // ##############################
    // download worker thread
    // ##############################
    public class DownloadScreenDataWorker extends Thread {

        /**
         * Stores the values set before start(); run() sets the running flag to false when the
         * download finishes.
         */
        boolean threadRunning = false;
        String downloadURL = "";
        String saveAsFileName = "";

        void setThreadRunning(boolean bolRunning) {
            threadRunning = bolRunning;
        }

        void setDownloadURL(String theURL) {
            downloadURL = theURL;
        }

        void setSaveAsFileName(String theFileName) {
            saveAsFileName = theFileName;
        }

        /**
         * Sets this screen as rootApp's current screen data before variables are merged into the
         * URL, then downloads the text.
         */
        public void run() {

            // ###############################################################################
            // set the rootApp's current screen data for this thread
            // ###############################################################################
            community2go_appDelegate.rootApp.setCurrentScreenData(screenData);

            // ###############################################################################
            // BEGIN DOWNLOAD THREAD
            // ###############################################################################
            String useURL = BT_strings.mergeBTVariablesInString(dataURL);
            BT_downloader objDownloader = new BT_downloader(useURL);
            objDownloader.setSaveAsFileName(saveAsFileName);
            // JSONData is assigned before the message is sent, so the handler reads the finished
            // result.
            JSONData = objDownloader.downloadTextData();
            this.setThreadRunning(false);
            // Posting to the handler moves the parse work off this background thread.
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
        }
    }

    // ##############################
    // header image download worker Handler (sets the downloaded header image)
    // ##############################
    Handler downloadHeaderImageHandler = new Handler() {
        // Runs when the header image thread finishes and shows the image if the download produced
        // a drawable.
        public void handleMessage(Message msg) {
            // this gets called from the thread when its done

            // #########################
            // check if the drawble was downloaded, and set it to the headerview if it was downloaded
            // #########################
            if (myHeaderImageDrawable == null) {
                // A null drawable means the download returned nothing; the header view stays
                // invisible.
                BT_debugger.showIt(fragmentName + ":downloadHeaderImageHandler myHeaderDrawable is null?");
            } else {
                setHeaderDrawable(myHeaderImageDrawable);
            }
        }
    };

    // ##############################
    // header image download worker thread
    // ##############################
    public class DownloadHeaderImageWorker extends Thread {

        /**
         * Same setup pattern as DownloadScreenDataWorker, but for the header image URL and its
         * cache file name.
         */
        boolean threadRunning = false;
        String downloadURL = "";
        String saveAsFileName = "";

        void setThreadRunning(boolean bolRunning) {
            threadRunning = bolRunning;
        }

        void setDownloadURL(String theURL) {
            downloadURL = theURL;
        }

        void setSaveAsFileName(String theFileName) {
            saveAsFileName = theFileName;
        }

        public void run() {

            // ###############################################################################
            // set the rootApp's current screen data for this thread
            // ###############################################################################
            community2go_appDelegate.rootApp.setCurrentScreenData(screenData);

            // ###############################################################################
            // BEGIN DOWNLOAD THREAD
            // ###############################################################################
            String useURL = BT_strings.mergeBTVariablesInString(imageURL);
            BT_debugger.showIt(fragmentName + ": downloading image from " + useURL);
            BT_downloader objDownloader = new BT_downloader(useURL);
            objDownloader.setSaveAsFileName(saveAsFileName);
            // The drawable is stored in the shared field before the message is posted, so the
            // handler can read it.
            myHeaderImageDrawable = objDownloader.downloadDrawable();
            this.setThreadRunning(false);
            downloadHeaderImageHandler.sendMessage(downloadHeaderImageHandler.obtainMessage());
        }
    }

    // ############################################################
    // ############################################################
    // CUSTOM adapters
    // ############################################################
    // ############################################################

    private class ChildItemAdapter extends BaseAdapter {

        /**
         * The row count equals childItems.size(), so the list shows no rows until parseScreenData
         * adds items.
         */
        public int getCount() {
            return childItems.size();
        }

        public Object getItem(int position) {
            // A position equal to the size returns null (and -1 from getItemId) instead of calling
            // childItems.get out of range.
            if (position == childItems.size()) {
                return null;
            } else {
                return childItems.get(position);
            }
        }

        public long getItemId(int position) {
            if (position == childItems.size()) {
                return (long) -1;
            } else {
                return childItems.get(position).getItemIndex();
            }
        }

        /**
         * The tick and chevron drawables are loaded only when a new row view is inflated and are
         * kept on the adapter for later rows.
         */
        Drawable chevron_detailsDrawable = null;
        Drawable chevron_checkMarkDrawable = null;
        Drawable chevron_arrowDrawable = null;
        TextView titleView = null;
        ImageView indicatorView = null;



        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // The row's BT_item supplies the title, accessory type and preferences key; a recycled
            // convertView is reused, and a new one is inflated only when it is null.
            BT_item tmpItem = childItems.get(position);

            BT_debugger.showIt(fragmentName + ":getview about to do title text");

            String titleText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", "");
            String transitionType = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "transitionType", "");
            String rowAccessoryType = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "rowAccessoryType", "");
            // The raw title is the preferences key, matching the key the tap handler writes.
            String theTag = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", "");

            if (rowView == null) {

                // #########################
                // get all drawables:
                // #########################
                chevron_detailsDrawable = BT_fileManager.getDrawableByName("bt_chevron_details.png");
                chevron_arrowDrawable = BT_fileManager.getDrawableByName("bt_chevron_arrow.png");
                chevron_checkMarkDrawable = BT_fileManager.getDrawableByName("bt_chevron_tick.png");

                // #########################
                // inflate list view
                // #########################
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.bt_screen_menulistsimple_item, parent, false);
            }
            // Views are looked up on every call, because recycled rows carry the BT_item as their
            // tag, not a view holder.
            titleView = (TextView) rowView.findViewById(R.id.titleView);
            titleView.setTextSize(listTitleFontSize);
            indicatorView = (ImageView) rowView.findViewById(R.id.indicatorView);
            rowView.setTag(tmpItem);


            // With no configured colour, titles are drawn in black.
            if (listTitleFontColor.length() > 0) {
                // user has specified a specific font color
                titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
            } else {
                // NO specific color exists, so use black
                titleView.setTextColor(BT_color.getColorFromHexString("#000000"));
            }
            if (listTitleFontSize > 0) {
                // user has specified a possible fontsize
                titleView.setTextSize(listTitleFontSize);
            }

            // set the text
            titleView.setText(titleText);
            // Uses the same character replacement as the tap handler, so both agree on the channel
            // name.
            String parsetitleText = titleText.replaceAll("[^a-zA-Z0-9]", "_");
            // now load the indicator:
            if (rowAccessoryType.equalsIgnoreCase("none")) {
                // An accessory type of "none" hides the indicator and skips the subscription sync
                // for that row.
                indicatorView.setVisibility(View.GONE);
            } else {
                indicatorView.setVisibility(View.VISIBLE);
                indicatorView.setImageDrawable(chevron_checkMarkDrawable);
                // The tick is set but hidden first, so it shows only when the saved flag below is
                // 1.
                indicatorView.setVisibility(View.GONE);
                Context context = mycontext;
                SharedPreferences userPreferences = context.getSharedPreferences("preference name", Context.MODE_PRIVATE);
                // Reads the same flag the tap handler writes, with 0 when the title was never
                // saved.
                int checked = userPreferences.getInt(theTag, 0);
                // keep the parse subscription in line with the saved checked state
                if (checked == 1) {
                    // Checked rows show the tick and re-send the subscription every time the row
                    // is drawn, which keeps Parse in line with the saved flag.
                    indicatorView.setVisibility(View.VISIBLE);
                    ParsePush.subscribeInBackground(parsetitleText);
                    ParseInstallation.getCurrentInstallation().saveEventually();
                }
                else {
                    // Unchecked rows unsubscribe only if the channel was in the snapshot taken in
                    // parseScreenData, e.g. an unchecked "Sports" present in that snapshot is
                    // removed.
                    if (Arrays.asList(parsechannelsarray).contains(parsetitleText)) {
                        ParsePush.unsubscribeInBackground(parsetitleText);
                    }
                }

            }

            return rowView;
        }
    }

    // ############################################################
    // utility to set the header image
    // ############################################################

    public void setHeaderDrawable(Drawable image) {

        // Called from onCreateView and from downloadHeaderImageHandler; the view is made visible
        // before the image is set and faded in.
        BT_debugger.showIt(fragmentName + ":setHeaderDrawble");
        headerImageView.setVisibility(View.VISIBLE);


        // ##################
        // set the file on the ImageView Object
        // do this in the UI/Main thread
        // ##################
        try {
            headerImageView.setImageDrawable(image);
            headerImageView.invalidate();
        } catch (Exception ex) {
            // A failure to set the image is only logged; the fade animation below still runs.
            BT_debugger.showIt(fragmentName + ":setHeaderDrawble EXCEPTION " + ex.toString());
        }

        // ##################
        // add animation (1.5 sec fade)
        // ##################
        Animation fadeAnimation = new AlphaAnimation(0, 1);
        // Fades the header from fully transparent to opaque over 1500 ms.
        fadeAnimation.setDuration(1500);
        headerImageView.startAnimation(fadeAnimation);
    }



    /**
     * Static because it uses the application context from community2go_appDelegate; it returns
     * true at the first connected network among Wi-Fi, mobile and the active network, and false if
     * none is connected.
     */
    public static boolean hasConnection() {
        final ConnectivityManager cm = (ConnectivityManager)community2go_appDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }




}
