/*
 * A fragment screen that draws a pie chart from a "childItems" JSON array and shows the
 * description of the tapped section. On start, onStart uses cached screen data if a cache file
 * exists; otherwise it downloads from dataURL, and with no URL it reads childItems from the
 * screen's own configuration. Downloading runs on DownloadScreenDataWorker, which stores the text
 * in JSONData and posts to downloadScreenDataHandler; the handler then calls parseScreenData.
 * parseScreenData rebuilds childItems and totalOfValues, and populatePieChart turns each item into
 * a PiePiece in the same order. onCreateView must run before onStart, because it sets
 * saveAsFileName, dataURL, childItems and pieChart.
 */
package com.elvotra;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class CR_pieChart extends BT_fragment {

    private LinearLayout pieContainer;

    private PieChart pieChart;
    private TextView headerLabel, descriptionText;
    private String labelColor = "", labelFontName = "", labelFontSize = "";
    /**
     * Sum of every item's sectionValue, passed to the chart as its maximum.
     */
    private float totalOfValues = 0;
    /**
     * Index i here matches piece i in the chart, which didSelectPiePiece depends on.
     */
    private ArrayList<BT_item> childItems = null;
    /**
     * Written by the worker thread and read by the handler after its message arrives.
     */
    private String dataURL = "", JSONData = "";
    private DownloadScreenDataWorker downloadScreenDataWorker;
    private boolean didCreate = false, didLoadData = false;
    private String saveAsFileName = "";

    /**
     * A Handler made with no Looper argument is bound to the thread that creates it, so
     * handleMessage runs there rather than on the worker. An empty download ends with an alert
     * instead of a parse.
     */
    Handler downloadScreenDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (JSONData.length() < 1) {
                hideProgress();
                showAlert(
                        getString(R.string.errorTitle),
                        getString(R.string.errorDownloadingData)
                );
            } else {
                parseScreenData(JSONData);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType() + "\" itemNickname: \"" + screenData.getItemNickname() + "\"");

        super.onCreateView(inflater, container, savedInstanceState);

        View thisScreensView = inflater.inflate(R.layout.cr_pie_chart, container, false);

        headerLabel = (TextView)thisScreensView.findViewById(R.id.headerLabel);
        descriptionText = (TextView)thisScreensView.findViewById(R.id.descriptionText);
        
        pieContainer = (LinearLayout)thisScreensView.findViewById(R.id.pieContainer);

        //configure data

        //GET SCREEN SETTINGS
        saveAsFileName = screenData.getItemId() + "_screenData.txt";

        // An empty or one-character value means no download is attempted.
        dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");

        childItems = new ArrayList<BT_item>();

        //configure screen
        String titleText = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "titleText", "Chart Title");
        headerLabel.setText(titleText);

        descriptionText.setText(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "defaultDescriptionText", ""));

        //initialise chart
        pieChart = new PieChart(getActivity(), this);
        pieContainer.addView(pieChart);

        return thisScreensView;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The name is only set in onCreateView, so an empty name here skips all loading.
        if (saveAsFileName.length() > 1) {

            // A cached file takes priority, so while it exists the URL is not fetched again here.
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
                    // An empty string makes parseScreenData read childItems from the screen's
                    // configuration.
                    parseScreenData("");
                }

            }

        }
    }

    /**
     * Progress is shown before the thread starts and is hidden by parseScreenData or by the
     * handler's error branch.
     */
    public void refreshScreenData() {
        BT_debugger.showIt(fragmentName + ":refreshScreenData");
        showProgress(null,null);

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
     * Fallback colour for sections without sectionColor. nextInt(255) yields 0 to 254, so no
     * channel ever reaches 255.
     */
    public int randomColor() {
        Random randomGenerator = new Random();
        int red = 0;
        int green = 0;
        int blue = 0;

        red = randomGenerator.nextInt(255);
        green = randomGenerator.nextInt(255);
        blue = randomGenerator.nextInt(255);

        Color color = new Color();
        return color.rgb(red, green, blue);
    }

    public void didSelectPiePiece(int sectionNumber) {
        BT_debugger.showIt(fragmentName + ":didSelectPiePiece:" + sectionNumber);
        // sectionNumber must be a valid index into childItems; an item without descriptionText
        // clears the text.
        BT_item piePiece = childItems.get(sectionNumber);
        String description = BT_strings.getJsonPropertyValue(piePiece.getJsonObject(), "descriptionText", "");
        descriptionText.setText(description);
    }

    public void populatePieChart() {
        BT_debugger.showIt(fragmentName + ": populatePieChart");

        // Example: section values 10, 30 and 60 give a maximum of 100.
        pieChart.setMax(totalOfValues);
        // Clearing first keeps a second parse from adding the pieces twice.
        pieChart.removeAllPieces();

        for (int i = 0; i < childItems.size(); i++) {

            BT_item thisSection = childItems.get(i);

            String sectionTitle = BT_strings.getJsonPropertyValue(thisSection.getJsonObject(), "titleText", "");
            String sectionDescription = BT_strings.getJsonPropertyValue(thisSection.getJsonObject(), "descriptionText", "");
            String sectionValue = BT_strings.getJsonPropertyValue(thisSection.getJsonObject(), "sectionValue", "0");
            String sectionColor = BT_strings.getJsonPropertyValue(thisSection.getJsonObject(), "sectionColor", "");

            int theColour = randomColor();
            // A configured hex colour replaces the random one.
            if (sectionColor.length() > 0) {
                theColour = BT_color.getColorFromHexString(sectionColor);
            }

            // A missing sectionValue counts as 0, as in parseScreenData.
            float sectionValueFloat = Float.parseFloat(sectionValue);

            PiePiece p = new PiePiece();
            p.value = sectionValueFloat;
            p.text = sectionTitle;
            p.color = theColour;
            pieChart.addPiece(p);

        }

        pieChart.setSelectedPiece(0, true);

    }


    /**
     * An empty string means the childItems array comes from the screen's own JSON; any other text
     * must be a JSON object. Any exception, such as malformed JSON or a non-numeric sectionValue,
     * is logged and stops the loop. Items added before it stay, and totalOfValues still matches
     * them because both grow together. The chart is rebuilt after the try block whether or not
     * parsing succeeded.
     */
    public void parseScreenData(String theJSONString) {
        BT_debugger.showIt(fragmentName + ":parseScreenData " + theJSONString);
        try {

            // Reset so a repeated parse starts from an empty list and a zero total.
            childItems.clear();
            totalOfValues = 0;

            JSONArray items = null;

            if (theJSONString.length() < 1) {
                if (screenData.getJsonObject().has("childItems")) {
                    items = screenData.getJsonObject().getJSONArray("childItems");
                }
            } else {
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

                    String sectionValue = BT_strings.getJsonPropertyValue(tmpJson, "sectionValue", "0");
                    // Float.parseFloat throws on non-numeric text, which ends the loop in the
                    // catch below.
                    float sectionValueFloat = Float.parseFloat(sectionValue);

                    totalOfValues = totalOfValues + sectionValueFloat;
                    childItems.add(tmpItem);

                }

                didLoadData = true;

            } else {
                BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
            }
        } catch (Exception e) {
            BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
        }

        // Runs after success or failure, so progress is always hidden and the chart redrawn.
        hideProgress();
        populatePieChart();
        pieChart.invalidate();

    }

    //Creates a new thread object. The purpose of this thread is to make a web query to download the data file.
    //This thread is initialised from refreshScreenData()...
    public class DownloadScreenDataWorker extends Thread {
        /**
         * Set to true before start and to false once the download returns.
         */
        boolean threadRunning = false;
        String downloadURL = "", saveAsFileName = "";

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
         * Runs off the fragment's thread, so it touches no views and hands the result back through
         * the handler. The URL is built from the fragment's dataURL after merging variables into
         * it.
         */
        public void run() {
            //set the current screen object!
            community2go_appDelegate.rootApp.setCurrentScreenData(screenData);
            String useURL = BT_strings.mergeBTVariablesInString(dataURL);
            BT_debugger.showIt(fragmentName + ": downloading screen data from " + useURL);
            BT_downloader objDownloader = new BT_downloader(useURL);
            objDownloader.setSaveAsFileName(saveAsFileName);
            // JSONData is set before the message is sent, so the handler reads the finished
            // download.
            JSONData = objDownloader.downloadTextData();
            setThreadRunning(false);
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
        }

    }

}
