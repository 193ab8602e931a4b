/*
 * Shows a form screen as a list of labelled text fields built from JSON child items, and lets the
 * user save, reopen and submit the values entered. In onStart, child items come from a cached data
 * file if one exists, otherwise from a background download of dataURL, otherwise from the screen's
 * own configuration. parseScreenData fills childItems and seeds fieldNamesAndValues with each
 * field's default. ChildItemAdapter draws one row per item and writes every edit back into
 * fieldNamesAndValues, the one store read by save, open and submit. Saving writes that store as
 * JSON to a private file and records the name in a ",,"-separated preference list, and submitting
 * posts the non-empty fields on a worker thread that the caller waits for.
 */
package com.elvotra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener only to log scroll state changes; onScroll does nothing.
 */
public class CR_easyForms extends BT_fragment implements AbsListView.OnScrollListener {
    /**
     * didCreate is set at the end of onCreateView, and didLoadData once a childItems array has
     * been parsed; onResume restores the scroll position only when both are true.
     */
    private boolean didCreate = false, didLoadData = false;
    private ArrayList<BT_item> childItems = null;
    private ArrayList<Drawable> childItemIcons = null;
    private ListView myListView = null;
    /**
     * Row index that onResume scrolls back to; -1 means no saved position.
     */
    private int selectedIndex = -1;

    private ChildItemAdapter childItemAdapter;
    private TextView headerLabel = null;
    private String showHeaderLabel = "", headerHeight = "", headerText = "", headerFontSize = "";
    private String listBackgroundColor = "", listTitleFontColor = "", listDescriptionFontColor = "", listRowSeparatorColor = "";
    private String textHeight = "";
    /**
     * Row height in pixels after conversion; 0 skips the conversion and gives onResume a scroll
     * offset of 0.
     */
    private int listRowHeight = 0;
    /**
     * Font sizes parsed from the screen style in onCreateView and converted to pixels; getView
     * applies the title size only when it is above 0.
     */
    private int listTitleFontSize = 0, listDescriptionFontSize = 0;
    public static final BT_item tmpItem = null;
    /**
     * Static, so every instance of this screen shares the last image that getImage produced.
     */
    public static Drawable ret = null;
    private String dataURL = "";
    /**
     * Text left by the download worker for downloadScreenDataHandler. It is written on the worker
     * thread and read on the handler's thread after the message arrives; an empty value is treated
     * as a failed download.
     */
    private String JSONData = "";
    private DownloadScreenDataWorker downloadScreenDataWorker;
    /**
     * Cache name for downloaded screen data, the item id plus "_screenData.txt"; onStart checks
     * for this file and the download worker is given the same name.
     */
    private String saveAsFileName = "";

    private String showSaveButton = "", showOpenButton = "", showSubmitButton = "";
    private String scriptURL = "";

    private String imageFileName = "", imageURL = "";
    /**
     * Names split from the savedFiles_<itemId> preference by retrieveSavedFileNames; the save and
     * open dialogs both read this array.
     */
    private String[] savedFileNames;
    /**
     * Maps each item's fieldName to its current text. It is seeded by parseScreenData, updated by
     * each row's text watcher, replaced whole by loadFormDataFromCache, and read by getView,
     * saveFormDataToCache and submitButtonPressed.
     */
    private JSONObject fieldNamesAndValues = null;
    /**
     * Last result of performPost: the server reply with a newline after each line, or the text of
     * the exception that stopped the post.
     */
    private String response = "";


    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment, so handleMessage runs there and can update views once the worker thread is done.
     */
    Handler downloadScreenDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) return; // the screen was closed while its data loaded
            // hide progress dialog
            if (JSONData.length() < 1) {

                // An empty result counts as a failed download: the progress shown by
                // refreshScreenData is closed and an error alert is shown. On the other path
                // parseScreenData closes the progress itself.
                hideProgress();

                showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
            } else {
                // got new screen data from downloader
                parseScreenData(JSONData);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType() + "\" itemNickname: \"" + screenData.getItemNickname() + "\"");

        // Inflate the layout for this fragment
        View thisScreensView = inflater.inflate(R.layout.cr_easy_form, container, false);

        // get a reference to the header label
        headerLabel = (TextView) thisScreensView.findViewById(R.id.headerView);

        // The header text defaults to empty. A showHeaderLabel of "0" makes the label INVISIBLE,
        // which still keeps its space in the layout; any other value shows the text.
        String headerText = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "headerText", "");

        if (BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "showHeaderLabel", "1").equalsIgnoreCase("0")) {
            headerLabel.setVisibility(TextView.INVISIBLE);
        } else {
            headerLabel.setText(headerText);
        }

        // initialize the JSON storage area
        fieldNamesAndValues = new JSONObject();

        // The lists start empty here and are filled later by parseScreenData, which clears
        // childItems first and so needs it to exist.
        childItems = new ArrayList<BT_item>();
        childItemIcons = new ArrayList<Drawable>();
        dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");

        // The cache name comes from the item id, so each form screen has its own cached data file.
        // With no dataURL the file is deleted, which makes onStart fall through to the
        // configuration data.
        saveAsFileName = screenData.getItemId() + "_screenData.txt";
        // delete the old file, if any in case it has cached data that is no longer any good
        if (dataURL.length() < 1) {
            BT_fileManager.deleteFile(saveAsFileName);
        }

        listBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listRowBackgroundColor", "clear");
        listTitleFontColor = BT_strings.getStyleValueForScreen(screenData, "listTitleFontColor", "#000000");
        listDescriptionFontColor = BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontColor", "#000000");
        listRowSeparatorColor = BT_strings.getStyleValueForScreen(screenData, "listRowSeparatorColor", "#999999");
        // Both branches read the same image keys; only the font size keys differ by device size.
        // Integer.parseInt throws NumberFormatException if a size in the style is not a whole
        // number such as "12".
        if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
            listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeLargeDevice", "8"));
            listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontSizeLargeDevice", "18"));

            imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
            imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
        } else {
            listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeSmallDevice", "8"));
            listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontSizeSmallDevice", "18"));

            imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
            imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
        }

        // because android uses pixels to specify dimensions ...
        if (listRowHeight > 0) {
            // Conversion is skipped for 0 so an unset size stays 0; getView tests
            // listTitleFontSize > 0 before applying it.
            listRowHeight = BT_viewUtilities.convertToPixels(listRowHeight);
        }
        if (listTitleFontSize > 0) {
            listTitleFontSize = BT_viewUtilities.convertToPixels(listTitleFontSize);
        }
        if (listDescriptionFontSize > 0) {
            listDescriptionFontSize = BT_viewUtilities.convertToPixels(listDescriptionFontSize);
        }

        // get a reference to the list
        // Set the adapter
        myListView = (ListView) thisScreensView.findViewById(R.id.listView);
        // The fragment receives scroll events only to log them.
        myListView.setOnScrollListener(this);

        myListView.setVerticalScrollBarEnabled(false);
        myListView.setHorizontalScrollBarEnabled(false);
        myListView.setFastScrollEnabled(false);
        myListView.setSmoothScrollbarEnabled(false);

        childItemAdapter = new ChildItemAdapter();
        myListView.setAdapter(childItemAdapter);

        // and set its background color
        if (listBackgroundColor.length() > 0) {
            // The cache color hint matches the background, so rows drawn while scrolling use the
            // same color. The style default "clear" goes to BT_color like any other color string.
            myListView.setCacheColorHint(BT_color.getColorFromHexString(listBackgroundColor));

            myListView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
        }

        // and color the row separator
        if (listRowSeparatorColor.length() > 0) {
            // A one-pixel divider in listRowSeparatorColor is set here, then replaced below by the
            // clear divider, so the configured separator color is not what ends up on the list.
            ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));

            myListView.setDivider(dividerColor);
            myListView.setDividerHeight(1);
        }

        // the divider is finally set to a clear color
        ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString("clear"));

        myListView.setDivider(dividerColor);
        myListView.setDividerHeight(1);

        // Marks the view as built; onResume checks this before it touches myListView.
        didCreate = true;
        return thisScreensView;
    }

    @Override
    public void onStart() {
        BT_debugger.showIt(fragmentName + ":onStart");

        super.onStart();

        if (childItemAdapter == null) {
            childItemAdapter = new ChildItemAdapter();
        }

        // try downloading data for this screen

        if (saveAsFileName.length() > 1) {
            // Order of preference: a cached copy of downloaded data, then a fresh download when a
            // dataURL exists, then the childItems in the screen's configuration. Cached and
            // configuration data are parsed at once; the download path is parsed later from
            // downloadScreenDataHandler.
            if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {
                BT_debugger.showIt(fragmentName + ":onStart using cached screen data");

                String parseData = BT_fileManager.readTextFileFromCache(saveAsFileName);

                parseScreenData(parseData);
            } else {
                if (dataURL.length() > 1) {
                    BT_debugger.showIt(fragmentName + ":onStart downloading screen data from URL");
                    refreshScreenData();
                } else {
                    BT_debugger.showIt(fragmentName + ":onStart using data from app's configuration file");
                    // An empty string tells parseScreenData to read childItems from screenData's
                    // own JSON.
                    parseScreenData("");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BT_debugger.showIt(fragmentName + ":onResume");

        // scroll to saved position
        if (didCreate && didLoadData && (selectedIndex > -1) && (myListView != null) && (myListView.getAdapter().getCount() >= selectedIndex)) {
            // Runs only after the view exists and data has loaded, with a saved index not beyond
            // the adapter count. The offset is listRowHeight times the index, so 3 rows of 40 px
            // give 120.
            myListView.requestFocusFromTouch();
            myListView.setSelection(selectedIndex);
            myListView.setSelectionFromTop(selectedIndex, listRowHeight * selectedIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BT_debugger.showIt(fragmentName + ":onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        BT_debugger.showIt(fragmentName + ":onStop");
        // Clears the worker's running flag. A download already under way still posts its message,
        // and handleMessage returns early once the fragment has no activity.
        if (downloadScreenDataWorker != null) {
            downloadScreenDataWorker.setThreadRunning(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BT_debugger.showIt(fragmentName + ":onDestroy");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        BT_debugger.showIt(fragmentName + ":onScrollStateChanged");
        // Only logs whether the list is flinging; no other action is taken.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            BT_debugger.showIt(fragmentName + ":onScrollStateChanged NOT flinging");
        } else {
            BT_debugger.showIt(fragmentName + ":onScrollStateChanged IS flinging");
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Rebuilds childItems from the given JSON text, or from the screen's configuration when the
     * text is empty. It then seeds field defaults, refreshes the list and closes any progress
     * indicator. It touches myListView, so it is reached from onStart or the download handler.
     */
    public void parseScreenData(String theJSONString) {
        BT_debugger.showIt(fragmentName + ":parseScreenData " + theJSONString);

        try {
            // Clearing first means a parse error leaves only the items read before the failure, or
            // none.
            childItems.clear();

            JSONArray jsonArray = null;

            // Both sources must hold a top-level childItems array. Without one, jsonArray stays
            // null and nothing is added.
            if (theJSONString.length() < 1) {
                if (screenData.getJsonObject().has("childItems")) {
                    jsonArray = screenData.getJsonObject().getJSONArray("childItems");
                }
            } else {
                JSONObject jsonObject = new JSONObject(theJSONString);

                // Get Records
                if (jsonObject.has("childItems")) {
                    jsonArray = jsonObject.getJSONArray("childItems");
                }
            }

            // put data in adapter's data store
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tmpJson = jsonArray.getJSONObject(i);
                    // Each entry becomes a BT_item carrying its id, its type and the whole JSON
                    // object. The adapter and submit read titleText, fieldName and the styling
                    // keys from that object.
                    BT_item tmpItem = new BT_item();

                    if (tmpJson.has("itemId")) {
                        tmpItem.setItemId(tmpJson.getString("itemId"));
                    }
                    if (tmpJson.has("itemType")) {
                        tmpItem.setItemType(tmpJson.getString("itemType"));
                    }

                    tmpItem.setJsonObject(tmpJson);

                    childItems.add(tmpItem);
                }
                // didLoadData is set even for an empty array, which lets onResume restore a scroll
                // position.
                didLoadData = true;
            } else {
                BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
            }

        } catch (Exception e) {
            // Any JSON error is only logged; the seeding below still runs with whatever childItems
            // holds.
            BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
        }

        // initialize the field names and values
        for (int i = 0; i < childItems.size(); i++) {
            // Seeds each field not yet set with its defaultValue, so values typed or loaded before
            // a re-parse stay. A duplicate fieldName keeps the first item's default, and an item
            // with no fieldName is stored under the empty key.
            BT_item tmpItem = childItems.get(i);

            String fieldName = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "fieldName", "");
            String defaultValue = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "defaultValue", "");

            try {
                if (!fieldNamesAndValues.has(fieldName)) fieldNamesAndValues.put(fieldName, defaultValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The adapter is attached only when items exist. invalidate asks the list to redraw either
        // way, and hideProgress closes any progress shown by refreshScreenData.
        if (childItems.size() > 0) {
            myListView.setAdapter(childItemAdapter);
        }
        myListView.invalidate();

        hideProgress();
    }

    /**
     * Starts a background download of the screen's JSON; the result comes back through
     * downloadScreenDataHandler. The progress indicator is shown before the URL is checked.
     */
    public void refreshScreenData() {

        BT_debugger.showIt(fragmentName + ":refreshScreenData");

        showProgress(null, null);

        // A dataURL of one character or less is treated as absent.
        if (dataURL.length() > 1) {
            downloadScreenDataWorker = new DownloadScreenDataWorker();

            downloadScreenDataWorker.setDownloadURL(dataURL);
            downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
            downloadScreenDataWorker.setThreadRunning(true);
            downloadScreenDataWorker.start();
        } else {
            BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
        }
    }

    /**
     * Worker thread that downloads this screen's JSON into JSONData and then messages the handler.
     * The setters must be called before start, and run builds its URL from the fragment's dataURL.
     */
    public class DownloadScreenDataWorker extends Thread {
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
         * Sets the app's current screen to this one, merges variables into dataURL, downloads the
         * text and posts one empty message whether or not any text came back.
         */
        public void run() {
            // download new screen data
            community2go_appDelegate.rootApp.setCurrentScreenData(screenData);

            String useURL = BT_strings.mergeBTVariablesInString(dataURL);

            BT_debugger.showIt(fragmentName + ": downloading screen data from " + useURL);

            BT_downloader objDownloader = new BT_downloader(useURL);

            // The downloader is given the same file name that onStart later looks for.
            objDownloader.setSaveAsFileName(saveAsFileName);

            JSONData = objDownloader.downloadTextData();

            // this thread will die
            setThreadRunning(false);

            // have the UI thread refresh the screen
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
        }
    }

    /**
     * Writes data to the app's private storage under fileName. MODE_PRIVATE replaces any existing
     * file of that name. Errors are only logged, so the user is not told when a save fails.
     */
    private void writeToFile(String data, String fileName) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(getActivity().openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            BT_debugger.showIt(fragmentName+": File write failed: " + e.toString());
        }
    }

    /**
     * Reads a private file line by line and joins the lines with no separator; a missing or
     * unreadable file yields "". JSONObject.toString escapes line breaks, so the one-line JSON
     * written by saveFormDataToCache comes back unchanged.
     */
    private String readFromFile(String fileName) {
        String ret = "";
        try {
            InputStream inputStream = getActivity().openFileInput(fileName);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            BT_debugger.showIt(fragmentName+": File not found: " + e.toString());
        } catch (IOException e) {
            BT_debugger.showIt(fragmentName+": Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * Builds one row per child item: a label from titleText and an EditText tied to the item's
     * fieldName in fieldNamesAndValues. The label, textField and chevron fields hold only the
     * widgets of the row built most recently.
     */
    private class ChildItemAdapter extends BaseAdapter {
        Drawable chevron_detailsDrawable = null;
        Drawable chevron_arrowDrawable = null;
        TextView label = null;
        EditText textField = null;

        @Override
        public int getCount() {
            return childItems.size();
        }

        @Override
        public Object getItem(int position) {
            // A position equal to the size returns null; any other out-of-range position throws
            // from ArrayList.get.
            return (position == childItems.size()) ? null : childItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A position equal to the size returns -1; any other out-of-range position throws from
            // ArrayList.get.
            return (position == childItems.size()) ? -1 : childItems.get(position).getItemIndex();
        }

        /**
         * Inflates a fresh row on every call and adds its text watcher. It then applies colors,
         * font sizes, visibility and height from the style and the item's JSON, and fills the
         * field from fieldNamesAndValues.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = null;
            BT_item tmpItem = childItems.get(position);
            String titleText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", "");

            // a new row is always inflated, convertView is not reused
            if (rowView == null) {
                chevron_detailsDrawable = BT_fileManager.getDrawableByName("bt_chevron_details.png");
                chevron_arrowDrawable = BT_fileManager.getDrawableByName("bt_chevron_arrow.png");

                LayoutInflater inflater = (LayoutInflater) community2go_appDelegate.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.cr_easy_form_row, parent, false);

                label = (TextView) rowView.findViewById(R.id.label);
                textField = (EditText) rowView.findViewById(R.id.textField);

                // fieldName is captured as final, so the watcher below keeps writing to this row's
                // key even after textField is reassigned for another row.
                final String fieldName = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "fieldName", "");

                // The watcher stores the edited text under the row's fieldName after each change,
                // including the setText at the end of getView.
                textField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String newText = textField.getText().toString();
                        try {
                            fieldNamesAndValues.put(fieldName, s);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            rowView.setTag(tmpItem);

            // color the row and other widgets
            if (listBackgroundColor.length() > 0) {
                rowView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
            }

            if (listTitleFontColor.length() > 0) {
                label.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
            }

            if (listDescriptionFontColor.length() > 0) {
                if (textField != null) {
                    textField.setTextColor(BT_color.getColorFromHexString(listDescriptionFontColor));
                }
            }

            // and change the font size, if necessary
            if (listTitleFontSize > 0) {
                // The list-wide title size applies first. An item's titleFontSize overrides it,
                // and on large devices titleFontSizeLarge overrides both. Per-item sizes are used
                // as given, with no pixel conversion, and are read only when the list-wide size is
                // above 0.
                label.setTextSize(listTitleFontSize);

                // might be per-cell size change
                String titleFontSize = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleFontSize", "");
                String titleFontSizeLarge = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleFontSizeLarge", "");

                if (titleFontSize.length() > 0) {
                    label.setTextSize(Integer.parseInt(titleFontSize));
                }
                if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
                    if (titleFontSizeLarge.length() > 0) {
                        label.setTextSize(Integer.parseInt(titleFontSizeLarge));
                    }
                }
            }

            // and populate the row
            label.setText(titleText);

            // hide if secure field
            String hideField = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "hideField", "0");

            // A hideField of "1" makes the text field INVISIBLE, keeping its space. Its value
            // stays in fieldNamesAndValues and submit still posts it if it is non-empty.
            if (hideField.equalsIgnoreCase("1")) {
                textField.setVisibility(TextView.INVISIBLE);
            }

            // might be per-cell cell height
            String cellHeightIpad = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "cellHeightIpad", "");
            String cellHeightIphone = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "cellHeightIphone", "");
            // Large devices read cellHeightIpad and others cellHeightIphone; an empty value leaves
            // the inflated height. The number is used as a pixel height, so "60" gives a 60 px
            // row.
            int cellHeight = 0;
            RelativeLayout containerView = null;

            if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
                if (cellHeightIpad.length() > 0) {
                    cellHeight = Integer.parseInt(cellHeightIpad);
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight);

                    containerView = (RelativeLayout) rowView.findViewById(R.id.containerView);
                    containerView.setLayoutParams(lp);
                }
            } else {
                if (cellHeightIphone.length() > 0) {
                    cellHeight = Integer.parseInt(cellHeightIphone);
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight);

                    containerView = (RelativeLayout) rowView.findViewById(R.id.containerView);
                    containerView.setLayoutParams(lp);
                }
            }

            // finally, set the value of the field
            String fieldName = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "fieldName", "");
            // The value comes from the shared store, not from the view, so rows rebuilt after
            // scrolling, after opening a saved file or after a re-parse show the current text.
            String fieldValue = BT_strings.getJsonPropertyValue(fieldNamesAndValues, fieldName, "");

            // setText also fires the watcher added above, which writes the same text back under
            // fieldName.
            textField.setText(fieldValue);

            return rowView;
        }
    }

    /**
     * Loads an image on a separate thread and blocks the caller with join until that thread ends,
     * so the result is ready on return. Locations not starting with http load as bundled
     * drawables; URLs come from the cache when present and are downloaded otherwise. The result
     * passes through the static ret, so a failed download returns whatever ret held before.
     */
    public Drawable getImage(final String imageLocation) {

        BT_debugger.showIt(fragmentName + ": getImage");

        Thread getImageThread;

        getImageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // see if it's a URL or a file name
                if (!imageLocation.substring(0, 4).equalsIgnoreCase("http")) {
                    ret = BT_fileManager.getDrawableByName(imageLocation);
                } else {
                    // see if the image is cached locally
                    String tmpCachedFileName = BT_strings.getSaveAsFileNameFromURL(imageLocation);

                    // The cache name is derived from the URL by
                    // BT_strings.getSaveAsFileNameFromURL.
                    if (BT_fileManager.doesCachedFileExist(tmpCachedFileName)) {
                        Bitmap b = BT_fileManager.getBitmapFromCache(tmpCachedFileName);

                        ret = new BitmapDrawable(b);
                    }
                    // no choice, go get it
                    else {
                        try {
                            // the downloaded bitmap is not cached here
                            Bitmap b = BitmapFactory.decodeStream((InputStream) new URL(imageLocation).getContent());

                            ret = new BitmapDrawable(b);
                        }
                        catch(Exception je) {
                            BT_debugger.showIt(fragmentName+": An exception occurred trying to get an image from a URL: "+je.toString());
                        }
                    }
                }
            }
        });

        getImageThread.start();

        // this makes sure you don't return from this function before the thread is finished
        try {
            // An interrupt while waiting returns null instead of ret.
            getImageThread.join();
            return ret;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the savedFiles_<itemId> preference and splits it on ",,". "a,,b" gives [a, b], and an
     * empty string gives one empty name. File names must not contain ",," or they split into two
     * entries.
     */
    public void retrieveSavedFileNames() {

        // one listing of saved files for this screen
        BT_debugger.showIt(fragmentName + ": retrieveSavedFileNames");

        String savedFiles = BT_strings.getPrefString("savedFiles_" + screenData.getItemId());

        BT_debugger.showIt(fragmentName + ": savedFiles="+savedFiles);

        // convert into a real array for which contents have the saved file names
        savedFileNames = savedFiles.split(",,");
    }

    /**
     * Stores the whole field map as JSON text in a private file named fileName_itemId. The same
     * typed name on different form screens therefore maps to different files, and saving again
     * under a name replaces that file.
     */
    public void saveFormDataToCache(String fileName) {
        String cacheFileName = fileName + "_" + screenData.getItemId();

        String jsonToSave = fieldNamesAndValues.toString();

        BT_debugger.showIt(fragmentName + ": saving string to file:" + jsonToSave);
        writeToFile(jsonToSave, cacheFileName);
    }

    /**
     * Reads the fileName_itemId file and swaps in its JSON as the whole store. Keys missing from
     * the file disappear from the store, so getView shows "" for those fields until they are
     * edited.
     */
    public void loadFormDataFromCache(String fileName) {
        String data = readFromFile(fileName + "_" + screenData.getItemId());
        JSONObject retJson = null;
        try {
            retJson = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // keep the current values if the file could not be read or parsed
        if (retJson != null) {
            BT_debugger.showIt(fragmentName + ": loading form data:" + retJson.toString());
            fieldNamesAndValues = retJson;
        }
    }

    /**
     * Removes a trailing two-character separator only when the string is longer than two
     * characters. "a,,b,," becomes "a,,b", while ",," or "" is returned as it is.
     */
    public String removeLastTwoChars(String data) {
        if (data.length() > 2) {
            data = data.substring(0, data.length() - 2);
        }
        BT_debugger.showIt(fragmentName + ": removeLastTwoChars:" + data);
        return data;
    }

    /**
     * Builds a form-encoded body from each child item whose fieldName and stored value are both
     * non-empty, then posts it to the screen's scriptURL. Values are encoded as UTF-8 and names
     * are not, so name="Jo Ann" and age="" give "name=Jo+Ann". The reply that performPost returns
     * is not used here.
     */
    public void submitButtonPressed() {
        BT_debugger.showIt(fragmentName + ": submitButtonPressed");

        String encodedString = "";

        // get the script url for this post
        String scriptURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "scriptURL", "");

        // need to create an "encoded" string for the post
        // check each field name to see if there is a value
        int counter = 0;
        // Items are walked in list order, so pairs appear in childItems order. An item that shares
        // its fieldName with an earlier one adds the same pair again.
        for (int i = 0; i < childItems.size(); i++) {
            BT_item tmpItem = childItems.get(i);

            String fieldName = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "fieldName", "");
            String fieldValue = BT_strings.getJsonPropertyValue(fieldNamesAndValues, fieldName, "");

            // if there is a real field and a value for that field, add it to the string
            if ((fieldName.length() > 0) && (fieldValue.length() > 0)) { // some hidden fields will not have these!
                try {
                    fieldValue = URLEncoder.encode(fieldValue, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // counter decides whether a pair needs a leading &; with a=1 and b=2 the body is
                // "a=1&b=2".
                if (counter == 0) {
                    encodedString = fieldName + "=" + fieldValue;
                }
                else {
                    encodedString += ("&" + fieldName + "=" + fieldValue);
                }
                counter++;
            }
        }

        BT_debugger.showIt(fragmentName+": posting data:\n" + encodedString+"\n to:"+scriptURL);

        performPost(encodedString, scriptURL);
    }

    /**
     * Shows a dialog with an editable name that defaults to month-day-year with no zero padding.
     * On Save it writes the form under that name and adds the name to the saved list if it is not
     * already there, ignoring case.
     */
    public void saveButtonPressed() {
        BT_debugger.showIt(fragmentName + ": save button pressed");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // create the default file name structure
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the + 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        String defaultFileName = month + "-" + day + "-" + year;

        // set callbacks for ok and cancel
        final View saveDialog = inflater.inflate(R.layout.cr_easy_forms_save_dialog, null);
        // This local EditText shadows the saveAsFileName field that holds the screen data cache
        // name.
        final EditText saveAsFileName = (EditText) saveDialog.findViewById(R.id.saveAsFileName);

        saveAsFileName.setText(defaultFileName);
        builder.setView(saveDialog)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BT_debugger.showIt(fragmentName + ": save pressed");

                        // get the name to use for the file
                        String fileName = saveAsFileName.getText().toString();
                        BT_debugger.showIt(fragmentName + ": file name to use:" + fileName);

                        // save to the default cache
                        saveFormDataToCache(fileName);

                        // form data now saved, now need to create string for list of saved files
                        retrieveSavedFileNames();

                        // store the name of this file in the list of saved files for this screen
                        // in case the user wants to load it again later
                        String savedFiles = "";
                        boolean addName = true;

                        // savedFileNames was reread from the preference just above, so the list
                        // rebuilt here starts from the stored value.
                        for (int i = 0; i < savedFileNames.length; i++) {
                            String thisName = savedFileNames[i];
                            BT_debugger.showIt(fragmentName + ": thisName:" + thisName);

                            // Empty entries are dropped while the list is rebuilt. The duplicate
                            // check ignores case.
                            if (thisName.length() > 0) {
                                savedFiles += (thisName + ",,");
                            }

                            // make sure the addition isn't a duplicate
                            if (thisName.equalsIgnoreCase(fileName)) {
                                addName = false;
                            }
                        }

                        // the last ,, in the string needs to be removed
                        savedFiles = removeLastTwoChars(savedFiles);

                        // if the name that was just used is not found in the current saved files
                        // then add it
                        if (addName) {
                            // With stored names "a,,b", saving "c" gives "a,,b,,c", while saving
                            // "a" leaves "a,,b". Starting from an empty list, saving "c" gives "c".
                            savedFiles += (savedFiles.length() > 0 ? ",," : "") + fileName;
                        }

                        // The rebuilt list replaces the stored preference value.
                        BT_strings.setPrefString("savedFiles_" + screenData.getItemId(), savedFiles);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BT_debugger.showIt(fragmentName + ": cancel pressed");

                        // does nothing

                    }
                });
        // create builds a dialog that is then dropped; show builds and displays its own.
        builder.create();

        // show the dialog
        builder.show();
    }

    /**
     * Lists the saved names from the preference. On a tap it loads that file into the store and
     * redraws the rows, so getView fills them from the loaded values. which indexes savedFileNames
     * directly, since setItems shows the names in that order.
     */
    public void openButtonPressed() {
        BT_debugger.showIt(fragmentName + ": openButtonPressed");
        retrieveSavedFileNames();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Open File");

        // pass in an array, get back an offset
        builder.setItems(savedFileNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String fileName = savedFileNames[which];

                loadFormDataFromCache(fileName);
                childItemAdapter.notifyDataSetChanged();
            }
        });

        builder.create();

        builder.show();
    }

    /**
     * Posts encodedData to theURL on a separate thread with a form-encoded content type and blocks
     * the caller with join until the reply is read. The reply, or the text of a protocol or I/O
     * exception, is left in response and returned. An interrupt while waiting returns whatever
     * response held before.
     */
    public String performPost(final String encodedData, final String theURL) {

        Thread performPostThread;

        performPostThread = new Thread(new Runnable() {
            public void run() {
                BufferedReader rd = null;

                try {
                    // Send data
                    BT_debugger.showIt(fragmentName + ": posting to:" + theURL);
                    BT_debugger.showIt(fragmentName + ": data: " + encodedData);
                    URL url = new URL(theURL);
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();

                    urlc.setRequestMethod("POST");

                    urlc.setDoOutput(true);
                    urlc.setDoInput(true);
                    urlc.setUseCaches(false);
                    urlc.setAllowUserInteraction(false);
                    urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    DataOutputStream dataout = new DataOutputStream(urlc.getOutputStream());

                    // writeBytes sends one byte per char and drops the high byte. URL-encoded
                    // values are plain ASCII, while field names are written as they are.
                    dataout.writeBytes(encodedData);

                    // Get the response
                    rd = new BufferedReader(new InputStreamReader(urlc.getInputStream()), 8096);

                    String line;
                    StringBuilder sb = new StringBuilder();

                    BT_debugger.showIt(fragmentName + ": the response=");
                    while ((line = rd.readLine()) != null) {
                        BT_debugger.showIt(line);
                        sb.append(line + "\n");
                    }

                    // save the response
                    response = sb.toString();

                    rd.close();
                } catch (ProtocolException e) {
                    response = e.toString();
                } catch (IOException e) {
                    response = e.toString();
                } finally {
                    // The reader is closed here as well, so it is released when reading fails
                    // partway; an error on close overwrites response.
                    if (rd != null) {
                        try {
                            rd.close();
                        } catch (IOException e) {
                            response = e.toString();
                        }
                    }
                }
            }
        });
        performPostThread.start();

        // this makes sure you don't return from this function before the thread is finished
        try {
            performPostThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Adds menu items with ids 1 to 4, which onOptionsItemSelected maps to refresh, save, open and
     * submit. Refresh appears only when dataURL is longer than one character. Save, open and
     * submit default to "1" and are left out only when their setting holds another value.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        BT_debugger.showIt(fragmentName+":onCreateOptionsMenu JSON itemId: \""+screenItemId+"\"");

        //  refresh the screen's data
        if (dataURL.length() > 1) {
            MenuItem item = menu.add(0, 1, 0, getString(R.string.refreshScreenData));

            item.setIcon(BT_fileManager.getDrawableByName("bt_refresh.png"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // save button
        if (BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "showSaveButton", "1").equalsIgnoreCase("1")) {
            MenuItem item = menu.add(0, 2, 0, "Save");

            item.setIcon(BT_fileManager.getDrawableByName("cr_save.png"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // open button
        if (BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "showOpenButton", "1").equalsIgnoreCase("1")) {
            MenuItem item = menu.add(0, 3, 0, "Open");

            item.setIcon(BT_fileManager.getDrawableByName("cr_open.png"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // submit button
        if (BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "showSubmitButton", "1").equalsIgnoreCase("1")) {
            MenuItem item = menu.add(0, 4, 0, "Submit");

            item.setIcon(BT_fileManager.getDrawableByName("cr_submit.png"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;

        BT_debugger.showIt(fragmentName+":onOptionsItemSelected JSON itemId: \""+screenItemId+"\" Selected Item's Id: " + item.getItemId());

        // Any id other than 1 to 4 goes to the superclass, and its result is returned.
        switch (item.getItemId()) {
            // handle it here
            case 1:
                refreshScreenData();
                value = true;
                break;
            case 2:
                saveButtonPressed();
                value = true;
                break;
            case 3:
                BT_debugger.showIt(fragmentName + ": open button pressed");
                openButtonPressed();
                value = true;
                break;
            case 4:
                submitButtonPressed();
                value = true;
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }
        return value;
    }
}
