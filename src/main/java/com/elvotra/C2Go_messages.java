/*
 * Shows a list of messages fetched for the logged-in user, with a configurable header image above
 * it. onCreateView reads the screen's settings from screenData, styles the ListView and shows a
 * progress dialog. It then starts loadingTask, which POSTs "userLogInId=<id>" to dataURL on a
 * background thread through SAXHelper and parses the XML reply with RSSHandler into postList,
 * keeping at most 10 posts. onPostExecute then attaches the adapter and dismisses the dialog. The
 * header image comes from a named resource, from the cache, or from a download on
 * DownloadHeaderImageWorker, whose drawable reaches the UI through downloadHeaderImageHandler.
 * postList and myHeaderImageDrawable are written on background threads and read on the UI thread
 * only after those threads finish.
 */
package com.elvotra;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvotra.swanviewhs.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends BT_fragment, which supplies the fragmentName and screenData that every setting below is
 * read from.
 */
public class C2Go_messages extends BT_fragment
{
    /**
     * Shown in onCreateView just before the feed task starts, and dismissed in
     * loadingTask.onPostExecute once the list is filled.
     */
    ProgressDialog progressDialog;
    ListView listView;
    //number of posts added to the list
    int postcount=0;

    /**
     * Target of the POST request; when forceRefresh is "1" and this is longer than one character,
     * the cached saveAsFileName is deleted first.
     */
    private String dataURL = "";
    private String localFileName = "";
    /**
     * Either localFileName, or the item id plus "_screenData.txt" (item "42" gives
     * "42_screenData.txt").
     */
    private String saveAsFileName = "";
    private String forceRefresh = "";

    private String listBackgroundColor = "";
    private String listRowBackgroundColor = "";
    private String listRowSelectionStyle = "";
    private String listTitleFontColor = "";
    private String listDescriptionFontColor = "";
    private String listRowSeparatorColor = "";

    private ImageView headerImageView = null;
    private String imageURL;
    /**
     * Both colors stay 0 when their style string is empty, and both are handed to the list
     * adapter.
     */
    private int textColor = 0;
    private int descTextColor = 0  ;
    /**
     * RSSHandler fills this list on the background thread. onCreateView clears it.
     */
    public ArrayList<BT_screen_rssReaderPost> postList = new ArrayList<BT_screen_rssReaderPost>();
    private DownloadHeaderImageWorker downloadHeaderImageWorker;
    /**
     * Written by DownloadHeaderImageWorker on its own thread, then read in
     * downloadHeaderImageHandler after that thread sends its message.
     */
    private Drawable myHeaderImageDrawable;
    private String headerBackgroundColor = "";
    private String listStyle = "";
    private String imageFileName;
    private C2Go_user thisC2Go_user;
    private String userEmail = "";
    /**
     * Form body "userLogInId=<id>", read by SAXHelper on the loadingTask background thread, so it
     * must be set before the task is executed.
     */
    public String userEmailData = "";
    ImageView imageView;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType() + "\" itemNickname: \"" + screenData.getItemNickname() + "\"");

        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        View thisScreensView = inflater.inflate(R.layout.screen_rssreader,null);
        // The view is built again on Back, and the messages are read again into an empty list.
        postList.clear();
        // Resetting the counter together with the list makes the 10-post cap apply to each load
        // separately.
        postcount = 0;
        listView =(ListView)thisScreensView.findViewById(R.id.listView1);

        BT_debugger.showIt("this is the screen data: "+screenData);

        thisC2Go_user = new C2Go_user();

        localFileName = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "localFileName", "");
        dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");
        forceRefresh = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "forceRefresh", "");

        // Each style falls back to the third argument: white rows, grey title and description
        // text, and a "clear" separator.
        listRowBackgroundColor  = BT_strings.getStyleValueForScreen(screenData, "listRowBackgroundColor", "#ffffff");
        listRowSelectionStyle  = BT_strings.getStyleValueForScreen(screenData, "listRowSelectionStyle", "");
        listTitleFontColor  = BT_strings.getStyleValueForScreen(screenData, "listTitleFontColor", "#999999");
        listDescriptionFontColor  = BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontColor", "#999999");
        listRowSeparatorColor  = BT_strings.getStyleValueForScreen(screenData, "listRowSeparatorColor", "clear");

        imageFileName       = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
        imageURL            = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");

        headerBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "headerBackgroundColor", "#ffffff");

        listStyle = BT_strings.getStyleValueForScreen(screenData, "listStyle", "plain");

        // A length above one, not above zero, is required, so a one-character file name counts as
        // none.
        if(localFileName.length() > 1)
        { saveAsFileName = localFileName;
            // On first use the bundled copy from the BT_Docs assets is put in the cache under the
            // same name.
            if(!BT_fileManager.doesCachedFileExist(saveAsFileName))
            { BT_fileManager.copyAssetToCache("BT_Docs",saveAsFileName);
            }
        } else
        { saveAsFileName = screenData.getItemId() + "_screenData.txt";
        }

        // this means to always download then update the cached file from the URL
        if(forceRefresh.equalsIgnoreCase("1") && (dataURL.length() > 1))
        { BT_fileManager.deleteFile(saveAsFileName);
        }

        // The cache color hint gets the same color as the background so the list draws that color
        // while it scrolls.
        if (listRowBackgroundColor.length() > 0)
        {
            listView.setCacheColorHint(BT_color.getColorFromHexString(listRowBackgroundColor));
            listView.setBackgroundColor(BT_color.getColorFromHexString(listRowBackgroundColor));
        }

        if (listRowSeparatorColor.length() > 0)
        {
            // A one-pixel divider in the separator color is drawn between rows.
            ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
            listView.setDivider(dividerColor);
            listView.setDividerHeight(1);
        }

        if(listTitleFontColor.length() > 0)
        { textColor = BT_color.getColorFromHexString(listTitleFontColor);
        }

        if(listDescriptionFontColor.length() > 0)
        { descTextColor = BT_color.getColorFromHexString(listDescriptionFontColor);
        }


        // These params are only applied to the list in the "round" style, with margins of 10, 20,
        // 10 and 10 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,0);

        // The cast requires roundedcorners to inflate to a GradientDrawable; any other drawable
        // type would throw ClassCastException here.
        if(listStyle.equalsIgnoreCase("round"))
        { listView.setBackgroundResource(R.drawable.roundedcorners);
            params.setMargins(10,20,10,10);
            listView.setLayoutParams(params);

            ((GradientDrawable)listView.getBackground()).setStroke(1, Color.BLACK);
        }




        // An indeterminate dialog that blocks the screen until onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "", "Loading. Please wait...", true);


        // The login id is built into the request body before the task starts, because the
        // background thread reads userEmailData.
        userEmail=thisC2Go_user.getUserLogInId();
        userEmailData = "userLogInId=";
        userEmailData += userEmail;

        BT_debugger.showIt(" URL provided : "+dataURL);
        loadingTask task=new loadingTask();

        // dataURL arrives in doInBackground as params[0].
        task.execute(dataURL);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {


                //obtaining the description html
                String htmltext=postList.get(position).getDescription();
                // A null description becomes an empty string so that Html.fromHtml always receives
                // text.
                if(htmltext==null)

                {
                    htmltext="";

                }

                //converting the description html to text
                Spanned text = Html.fromHtml(htmltext);



                //if there is no Image to be shown with the post
                if(postList.get(position).getImageFull().equalsIgnoreCase(""))
                { //obtaining the link of the current selected position
                    // With link L and text T the alert shows "L T", so the link stays visible when
                    // there is no image.
                    String link=postList.get(position).getLink();

                    //the link is placed in front of the description
                    String description=link+" "+text.toString();

                    showAlert(postList.get(position).getTitle(), description);

                }

                else {

                    // When a full image exists, the text, image URL and link are passed separately
                    // instead of being joined.
                    showAlertImage(postList.get(position).getTitle(),

                            text.toString(),postList.get(position).getImageFull(),postList.get(position).getLink());


                }


            }
        });



        LinearLayout headerImageContainer = (LinearLayout) thisScreensView.findViewById(R.id.headerImageContainer);
        headerImageContainer.setBackgroundColor(BT_color.getColorFromHexString(headerBackgroundColor));

        headerImageView = (ImageView) thisScreensView.findViewById(R.id.headerImageView);
        headerImageView = (ImageView)thisScreensView.findViewById(R.id.headerImageView);
        // The header stays invisible until setHeaderDrawable makes it visible; FIT_XY, set last,
        // is the scale type in effect.
        if(headerImageView != null)
        { headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            headerImageView.setVisibility(View.INVISIBLE);
            headerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Sources are tried in order: a named resource first, then a cached copy of imageURL,
            // then a download.
            if(imageFileName.length() > 1)
            { BT_debugger.showIt(fragmentName + ": header image exists in resources folder: \"" + imageFileName + "\"");
                myHeaderImageDrawable = BT_fileManager.getDrawableByName(imageFileName);
                if(myHeaderImageDrawable != null)
                { setHeaderDrawable(myHeaderImageDrawable); }
            } else if(imageURL.length() > 1)
            {   String cachedFileName = BT_strings.getSaveAsFileNameFromURL(imageURL);
                BT_debugger.showIt(fragmentName + ": checking cache for header image: \"" + cachedFileName + "\"");
                // The cache name is derived from imageURL, so the worker saves under the same name
                // this check looks for.
                if(BT_fileManager.doesCachedFileExist(cachedFileName))
                { BT_debugger.showIt(fragmentName + ": header image exists in the cache: \"" + cachedFileName + "\"");
                    myHeaderImageDrawable = BT_fileManager.getDrawableFromCache(cachedFileName);
                    if(myHeaderImageDrawable != null)
                    { setHeaderDrawable(myHeaderImageDrawable); }

                } else { BT_debugger.showIt(fragmentName + ": header image does not exist in the cache, downloading from: \"" + imageURL + "\" then saving as: " + cachedFileName + "\"");

                    // The download runs on its own thread, and the drawable is shown later through
                    // downloadHeaderImageHandler.
                    downloadHeaderImageWorker = new DownloadHeaderImageWorker();  // custom class
                    downloadHeaderImageWorker.setDownloadURL(imageURL);
                    downloadHeaderImageWorker.setSaveAsFileName(cachedFileName);
                    downloadHeaderImageWorker.setThreadRunning(true);
                    downloadHeaderImageWorker.start();
                }
            }

        }else{
            headerImageContainer.setVisibility(View.GONE);
            headerImageView.setVisibility(View.GONE);
        }

        return thisScreensView;



    }
     /**
      * Touches views, so it is called on the UI thread: directly from onCreateView or from
      * downloadHeaderImageHandler. It fades the image in from 0 to full opacity over 1500 ms.
      */
     public void setHeaderDrawable(Drawable image)
    {
        BT_debugger.showIt(fragmentName + ":setHeaderDrawble");
        headerImageView.setVisibility(View.VISIBLE);
        try{
            headerImageView.setImageDrawable(image);
            headerImageView.invalidate();
        } catch(Exception ex)
        {BT_debugger.showIt(fragmentName + ":setHeaderDrawble EXCEPTION " + ex.toString());}

        Animation fadeAnimation = new AlphaAnimation(0.0f,1.0f);
        fadeAnimation.setDuration(1500);
        headerImageView.startAnimation(fadeAnimation);
    }

    /**
     * SAX callbacks that build one BT_screen_rssReaderPost per item element and add it to the
     * fragment's postList while the parse runs.
     */
    class RSSHandler extends DefaultHandler {

        private BT_screen_rssReaderPost currentPost = new BT_screen_rssReaderPost();
        StringBuffer chars = new StringBuffer();

        /**
         * Set on the first item and never cleared, so elements before any item, such as a channel
         * title, are not stored.
         */
        boolean insideItem = false;

        //called at the start of a xml tag, resets the collected characters
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Text is collected from each opening tag, so at a leaf element's end tag chars holds
            // just that element's text.
            chars = new StringBuffer();


            //'item' is the element associated with the whole post
            //item contains title, link, post,etc


            if (localName.equalsIgnoreCase("item")) {
                insideItem = true;
            }


            //checking if we have thumbnail as an element in the xml
            if (localName.trim().equals("thumbnail")) {
                // For a thumbnail element the url attribute, not the element text, becomes the
                // post's image; the name is trimmed and matched case-sensitively.
                String thumbnail = atts.getValue("url");
                BT_debugger.showIt("in start element thumbnail is : " + thumbnail);

                //calling the set thumbnail function to set the thumbnail icon of the post
                currentPost.setImage(thumbnail);
            }

            //checking if we have image in the "content" field
            if (localName.trim().equals("content")) {
                // For a content element the url attribute becomes imageFull, which decides later
                // whether a tapped row shows an image alert.
                String imageFull = atts.getValue("url");
                BT_debugger.showIt("in start element thumbnail is : " + imageFull);

                //calling the set imageFull function to set the imageFull of the post

                currentPost.setImageFull(imageFull);
            }

        }

        //used at the end of a xml tag
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (insideItem) {
                //This is the function which will set all the elements required inside a POST such as
                // title, link, description, pubDate
                BT_debugger.showIt("this is the local name : " + localName + ", and this is chars: " + chars);

                // Title, pubDate, url and description keep the first value seen in a post, because
                // each is set only while it is still null.
                if (localName.equalsIgnoreCase("title") && currentPost.getTitle() == null) {
                    currentPost.setTitle(chars.toString());
                }
                if (localName.equalsIgnoreCase("pubDate") && currentPost.getPubDate() == null) {
                    currentPost.setPubDate(chars.toString());
                }
                if (localName.equalsIgnoreCase("link") && currentPost.getUrl() == null) {
                    currentPost.setUrl(chars.toString());
                }

                if (localName.equalsIgnoreCase("description") && currentPost.getDescription() == null) {
                    currentPost.setDescription(chars.toString());

                }


                // Unlike url, the link is overwritten at every link end tag, so it holds the last
                // link in the post.
                if (localName.trim().equals("link")) {
                    BT_debugger.showIt("element link is : " + chars.toString());
                    currentPost.setLink(chars.toString());
                }
            }
            // At an item's end tag the post is stored only while fewer than 10 have been added;
            // later items are not added to postList.
            if (localName.equalsIgnoreCase("item") && postcount<10) {
                //if the current POST has been processed completely then we add it to be displayed in the list
                postList.add(currentPost);
                currentPost = new BT_screen_rssReaderPost();
                //incrementing the number of posts read by 1
                postcount++;
            }
        }

        /**
         * A parser may deliver one text node in several calls, so pieces are appended instead of
         * replacing chars.
         */
        public void characters(char[] ch, int start, int length) {

            chars.append(new String(ch, start, length));

        }
    }

    /**
     * Performs the HTTP POST in its constructor and keeps the reply in resultstring for
     * parseContent.
     */
    class SAXHelper{

        public HashMap<String,String> userList=new HashMap<String, String>();
        private URL url;
        /**
         * Stays null when the request fails before the reply is read.
         */
        public StringBuilder resultstring;

        /**
         * Throws MalformedURLException for a malformed address; any other failure in the request
         * is only logged, leaving resultstring null or partial.
         */
        public SAXHelper(String url1) throws MalformedURLException {

            //this is an internet link
            url=new URL(url1);

            try{
                String encodedData =C2Go_messages.this.userEmailData;
                BT_debugger.showIt("this is the encoded data : "+ encodedData);
                String type = "application/x-www-form-urlencoded";
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", type);
                connection.setRequestProperty("Content-Length", String.valueOf(encodedData.length()));
                // setDoOutput is needed so the form body can be written to the connection.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                OutputStream os = connection.getOutputStream();

                // The body is userEmailData as it stands; getBytes uses the platform's default
                // charset.
                os.write(encodedData.getBytes());
                os.close();
                connection.getInputStream();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                connection.getInputStream()));

                // Built only after the response stream has opened, so a failed request leaves it
                // null.
                resultstring = new StringBuilder();

                String line;

                // Lines are joined with their line breaks, so words across lines stay apart.
                while((line = reader.readLine()) != null){
                    resultstring.append(line).append('\n');

                    BT_debugger.showIt(line);
                }
                reader.close();
                connection.disconnect();

                //resultstring now contains the downloaded feed, which is parsed in parseContent

            }
            catch (Exception e){
                BT_debugger.showIt("http url connection exception");

            }

        }

        /**
         * Returns a fresh RSSHandler whose posts have already been added to postList as a side
         * effect of parsing.
         */
        public RSSHandler parseContent(String parseContent){

            RSSHandler handler = new RSSHandler();

            try {



                //'SAXParserFactory' helps to create an instance of the specified class which implements 'SAXParser'
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();


                XMLReader xr = sp.getXMLReader();

                //external entities of the downloaded data are not resolved
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    BT_debugger.showIt("external entity features not supported by the parser");
                }

                //sets the call back class for xml message handling
                xr.setContentHandler(handler);

                // When resultstring is null this line throws, the catch below logs it, and
                // postList stays empty.
                String data=resultstring.toString();
                InputSource inputSource = new InputSource();
                inputSource.setEncoding("UTF-8");
                inputSource.setCharacterStream(new StringReader(data));


                // The parse runs synchronously on the calling background thread, with RSSHandler
                // adding posts as their item elements close.
                xr.parse(inputSource);

            } catch (Exception e) {
                // When parsing fails partway, the posts added before the error remain in postList
                // and are still shown.
                e.printStackTrace();
            }

            return handler;
        }

    }

    //asynctask to perform the network related operation, with the three dots being the input parameter which is fed to doinbackground
    class loadingTask extends AsyncTask<String,Void,String>
    {

        public HttpURLConnection connection;

        /**
         * Always returns an empty string; the result is handed over through postList rather than
         * through the return value.
         */
        @Override
        protected String doInBackground(String... params){

            SAXHelper sh = null;
            try {

                //the download occurs in the constructor of the class SAXHelper
                sh = new SAXHelper(params[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // parse the data downloaded by the SAXHelper
            if (sh != null) {
                // Reached only when the URL was well formed; a malformed URL still reaches
                // onPostExecute with an empty list.
                sh.parseContent("");
            }

            //now array list all Posts contains all the post items

            return "";
        }

        /**
         * Runs on the UI thread after doInBackground has finished, so postList is no longer being
         * written.
         */
        @Override
        protected void onPostExecute(String s) {

            //setting the updated array list of posts
            //sent to adapter are all the posts
            if (getActivity() == null) return; // the screen was closed while the feed loaded

            // The adapter gets the list colors resolved in onCreateView.
            listView.setAdapter(new BT_screen_rssReader_Adapter(getActivity(), postList ,textColor,descTextColor,0));
            progressDialog.dismiss();
        }
    }


    /**
     * Downloads the header image away from the UI thread and signals downloadHeaderImageHandler
     * when it finishes.
     */
    public class DownloadHeaderImageWorker extends Thread
    {
        boolean threadRunning = false;
        String downloadURL = "";
        String saveAsFileName = "";

        void setThreadRunning(boolean bolRunning)
        { threadRunning = bolRunning; }
        void setDownloadURL(String theURL)
        { downloadURL = theURL; }
        void setSaveAsFileName(String theFileName)
        { saveAsFileName = theFileName; }

        public void run()
        {
            // Registers this screen's data with the root app before the image URL is merged and
            // downloaded.
            community2go_appDelegate.rootApp.setCurrentScreenData(screenData);

            // The fragment's imageURL is passed through mergeBTVariablesInString before it is used
            // as the download address.
            String useURL = BT_strings.mergeBTVariablesInString(imageURL);

            BT_debugger.showIt(fragmentName + ": downloading image from " + useURL);
            BT_downloader objDownloader = new BT_downloader(useURL);
            objDownloader.setSaveAsFileName(saveAsFileName);
            // The drawable is stored on the fragment so the handler can read it; it is null when
            // the download gave no image.
            myHeaderImageDrawable = objDownloader.downloadDrawable();
            setThreadRunning(false);

            // The Handler was created on the thread that constructed the fragment, so
            // handleMessage runs on that thread's looper instead of this worker.
            downloadHeaderImageHandler.sendMessage(downloadHeaderImageHandler.obtainMessage());
        }
    }

    Handler downloadHeaderImageHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            // On a null drawable the header stays invisible, as onCreateView left it.
            if(myHeaderImageDrawable == null)
            {   BT_debugger.showIt(fragmentName + ":downloadHeaderImageHandler myHeaderDrawable is null?");
            } else {
                setHeaderDrawable(myHeaderImageDrawable);
            }

        }
    };


}
