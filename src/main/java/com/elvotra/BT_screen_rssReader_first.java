/*
 * Shows one screen that reads an RSS feed from a configured URL into a list, with an optional
 * header image above it. onCreateView reads data and style settings from the screen's JSON, styles
 * the list, shows a progress dialog and starts loadingTask. On a background thread, SAXHelper and
 * RSSHandler parse the feed and append posts to the shared postList, which holds at most one post
 * because of the postcount limit. onPostExecute then binds postList to an adapter and dismisses
 * the dialog. The header image comes from resources, from the cache, or from a
 * DownloadHeaderImageWorker thread that stores it in myHeaderImageDrawable and signals a Handler
 * so setHeaderDrawable runs on the UI thread.
 */
package com.elvotra;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elvotra.swanviewhs.R;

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

public class BT_screen_rssReader_first extends BT_fragment {
	ListView listView;
	ImageView imageView;
	ProgressDialog progressDialog;
	/**
	 * Number of posts RSSHandler has stored; it adds a post only while this is below 1, and
	 * onCreateView resets it to 0.
	 */
	int postcount = 0;
	private String dataURL = "";
	private String localFileName = "";
	private String saveAsFileName = "";
	private String forceRefresh = "";
	private String listBackgroundColor = "";
	private String listRowBackgroundColor = "";
	private String listRowSelectionStyle = "";
	private String listTitleFontColor = "";
	private String listDescriptionFontColor = "";
	private String listRowSeparatorColor = "";
	private ImageView headerImageView = null;
	/**
	 * Colours stay 0 (fully transparent) when the matching style value is empty.
	 */
	private int textColor = 0x00000000;
	private int descTextColor = 0x00000000;
	/**
	 * Written by RSSHandler on the loadingTask background thread, then read on the UI thread by
	 * the adapter and the row click listener.
	 */
	public ArrayList<BT_screen_rssReaderPost> postList = new ArrayList<BT_screen_rssReaderPost>();
	private String imageFileName;
	private String imageURL;
	private String headerBackgroundColor = "";
	private String listStyle ="";
	private String strokeColour = "";
	private int strokeColourInt = 0;
	private String strokeWidth = "";
	private int strokeWidthInt = 0;
	private String outlineStyle = ""; // controls the style of the outline of a dowloaded image, 
	//for example if outline style of round you would place a rounded corner ring around the image
	private ImageView headerImageViewBorder = null;

	/**
	 * Filled from the listIconColor style and passed to the adapter as the section header colour.
	 */
	private int sectionHeaderTextColour = 0x00000000;

	/**
	 * Called again whenever the screen's view is rebuilt, so it must leave postList and postcount
	 * empty before starting a new load.
	 */
	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container,
			android.os.Bundle savedInstanceState) {
		BT_debugger.showIt(fragmentName
				+ ":onCreateView JSON itemId: \"" + screenData.getItemId()
				+ "\" itemType: \"" + screenData.getItemType()
				+ "\" itemNickname: \"" + screenData.getItemNickname() + "\"");
		View thisScreensView = inflater.inflate(
				R.layout.screen_rssreader_first, null);
		// The view is built again on Back, and the feed is read again into an empty list.
		postList.clear();
		// Without this reset the one-post limit would already be reached, and the reloaded list
		// would stay empty.
		postcount = 0;
		listView = (ListView) thisScreensView.findViewById(R.id.listView1);

		BT_debugger.showIt("this is the screen data: "
				+ screenData);

		// These three are read from the screen's own JSON properties, while the values below come
		// from style lookups; the third argument is the default.
		localFileName = BT_strings.getJsonPropertyValue(
				screenData.getJsonObject(), "localFileName", "");
		dataURL = BT_strings.getJsonPropertyValue(
				screenData.getJsonObject(), "dataURL", "");
		forceRefresh = BT_strings.getJsonPropertyValue(
				screenData.getJsonObject(), "forceRefresh", "");
		listRowBackgroundColor = BT_strings.getStyleValueForScreen(
				screenData, "listRowBackgroundColor", "#ffffff"); // white
		listRowSelectionStyle = BT_strings.getStyleValueForScreen(
				screenData, "listRowSelectionStyle", "");
		listTitleFontColor = BT_strings.getStyleValueForScreen(
				screenData, "listTitleFontColor", "#999999");
		listDescriptionFontColor = BT_strings.getStyleValueForScreen(
				screenData, "listDescriptionFontColor", "#999999");
		listRowSeparatorColor = BT_strings.getStyleValueForScreen(
				screenData, "listRowSeparatorColor", "clear");
		imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
		imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
		headerBackgroundColor=BT_strings.getStyleValueForScreen(screenData, "headerBackgroundColor", "clear");
		listStyle =BT_strings.getStyleValueForScreen(screenData, "listStyle", "plain");
		
		strokeColour = BT_strings.getStyleValueForScreen(screenData, "strokeColor", "");
		strokeWidth  = BT_strings.getStyleValueForScreen(screenData, "strokeWidth","1");
		outlineStyle = BT_strings.getStyleValueForScreen(screenData, "outlineStyle","plain");
	
		listStyle = "plain";
		
		// The JSON is read again directly so the code can tell whether imageFileName or imageURL
		// was set on the screen itself rather than through a style default.
		String localImageFileName = BT_strings.getJsonPropertyValue(
				screenData.getJsonObject(), "imageFileName", "");
		String localImageURL = BT_strings.getJsonPropertyValue(
				screenData.getJsonObject(), "imageURL", "");

		// The file name is checked first further down, so it is cleared here to let the URL branch
		// load the header.
		if (localImageFileName.equalsIgnoreCase("")
				&& !localImageURL.equalsIgnoreCase("")) {
			// imageURL supplied in json, imageFileName is not - User may have
			// supplied this in the advancedEditor
			// remove from imageFileName - when user provides imageFileName and
			// imageURL in advancedEditor issues occur
			imageFileName = "";
		}

		// A bundled file is copied from the BT_Docs assets into the cache only once; after that
		// the cached copy is kept.
		if (localFileName.length() > 1) {
			saveAsFileName = localFileName;
			if (!BT_fileManager
					.doesCachedFileExist(saveAsFileName)) {
				BT_fileManager.copyAssetToCache(
						"BT_Docs", saveAsFileName);
			}
		} else {
			// Without a local file the cache name comes from the item id, so item id "abc" becomes
			// "abc_screenData.ppt".
			saveAsFileName = screenData.getItemId() + "_screenData.ppt";
		}
		// A refresh deletes the cached copy, but only when there is a URL to fetch the data from
		// again.
		if (forceRefresh.equalsIgnoreCase("1") && dataURL.length() > 1) {
			BT_fileManager.deleteFile(saveAsFileName);
		}

		// The default "#ffffff" means this runs unless the style is set to an empty string. The
		// cache colour hint matches the background so that scrolling does not show a different
		// colour behind the rows.
		if (listRowBackgroundColor.length() > 0) {
			BT_debugger.showIt("setting the background colour of the list");
			listView.setCacheColorHint(BT_color
					.getColorFromHexString(listRowBackgroundColor));
			listView
					.setBackgroundColor(BT_color
							.getColorFromHexString(listRowBackgroundColor));
		}
		// The default "clear" still passes this check, so a 1-pixel divider is always set unless
		// the style value is empty.
		if (listRowSeparatorColor.length() > 0) {
			ColorDrawable dividerColor = new ColorDrawable(BT_color
					.getColorFromHexString(listRowSeparatorColor));
			listView.setDivider(dividerColor);
			listView.setDividerHeight(1);
		}
		String sectiontextcolour = BT_strings.getStyleValueForScreen(
				screenData, "listIconColor", "#000000");
		if (sectiontextcolour.length() > 0) {
			sectionHeaderTextColour = BT_color
					.getColorFromHexString(sectiontextcolour);
		}
		if (listTitleFontColor.length() > 0) {
			textColor = BT_color.getColorFromHexString(listTitleFontColor);
		}
		if (listDescriptionFontColor.length() > 0) {
			descTextColor = BT_color
					.getColorFromHexString(listDescriptionFontColor);
		}
		
		// theStroke and theColour start at 1 and black, and are reused by the header outline
		// below.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		int theStroke = 1;
		int theColour = Color.BLACK;
		params.setMargins(0, 0, 0, 0);
		BT_debugger.showIt("this is liststyle : " + listStyle);
		// This call replaces the zero margins set above, so the list gets 50-pixel side margins
		// and 30-pixel top and bottom margins.
		params.setMargins(50, 30, 50, 30);	
		listView.setLayoutParams(params);
if (listStyle.equalsIgnoreCase("round")) {
	listView.setBackgroundResource(R.drawable.roundedcorners);
	// The cast requires the roundedcorners resource to inflate as a GradientDrawable, so that its
	// fill and stroke can be set.
	GradientDrawable drawable = (GradientDrawable) listView.getBackground();
	BT_debugger.showIt("this is stroke colour : " + strokeColour);
	BT_debugger.showIt("and this is stroke:  "  + strokeWidth);
	if (!strokeColour.equalsIgnoreCase("")) theColour = BT_color.getColorFromHexString(strokeColour) ;
	// A non-numeric value such as "2px" makes parseInt throw NumberFormatException.
	if (!strokeWidth.equalsIgnoreCase("")) theStroke = Integer.parseInt(strokeWidth);
	if (listRowBackgroundColor.length() > 0) {
        drawable.setColor(BT_color.getColorFromHexString(listRowBackgroundColor));
        }
	drawable.setStroke(theStroke, theColour); 
	listView.setBackground(drawable);
}
		// The dialog is indeterminate and stays up until onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), "", "Loading. Please wait...",
				true);
		BT_debugger.showIt(" URL provided : "
						+ dataURL);
		// The URL reaches doInBackground as urls[0].
		new loadingTask().execute(dataURL);
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes postList directly, which works because the adapter is built
				// over the same list.
				String htmltext = postList.get(position).getDescription();
				// A missing description becomes an empty string before it is turned into plain
				// text by Html.fromHtml.
				if (htmltext == null) htmltext = "";
				Spanned text = Html.fromHtml(htmltext);
				// With no full-size image, the alert text is the link followed by a space and the
				// text, so link L and text T give "L T". Otherwise the image URL and link are
				// passed separately.
				if (postList.get(position).getImageFull().equalsIgnoreCase("")) {
					String link = postList.get(position).getLink();
					String description = link +  " " + text.toString();
					showAlert(postList.get(position).getTitle(), description);
				}
                else {	
					showAlertImage(postList.get(position).getTitle(),
										   text.toString(),
										   postList.get(position).getImageFull(),
										   postList.get(position).getLink());
				}
			}

		});

		// now create visual elements that layout over top of the basic screen
		// if imageFileName is provided then locate the image in the
		// resource folder then load it
		// else if imageURL is provided then load it from the cache or download it

		LinearLayout headerImageContainer = (LinearLayout) thisScreensView
				.findViewById(R.id.headerImageContainer);
	// With the default "clear", the header container gets a clear background.
	headerImageContainer.setBackgroundColor(BT_color
				.getColorFromHexString(headerBackgroundColor));

		headerImageView = (ImageView) thisScreensView
				.findViewById(R.id.headerImageView);
		headerImageViewBorder = (ImageView) thisScreensView
				.findViewById(R.id.headerImageViewBorder);


		if (headerImageView != null) {
			headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The image stays hidden until setHeaderDrawable makes it visible and fades it in.
			headerImageView.setVisibility(View.INVISIBLE);
			// This replaces FIT_CENTER above, so the header image is stretched to fill its bounds.
			headerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			headerImageViewBorder.setScaleType(ImageView.ScaleType.FIT_XY);
			// A resource name takes precedence over a URL.
			if (imageFileName.length() > 1) {
				BT_debugger.showIt(fragmentName
						+ ": header image exists in resources folder: \""
						+ imageFileName + "\"");
				myHeaderImageDrawable = BT_fileManager
						.getDrawableByName(imageFileName);
				if (myHeaderImageDrawable != null) {
					setHeaderDrawable(myHeaderImageDrawable);
				}
			} else if (imageURL.length() > 1) { // use URL if provided
				// Each URL maps to one cached file name, so a downloaded header is reused on later
				// visits.
				String cachedFileName = BT_strings
						.getSaveAsFileNameFromURL(imageURL);
				BT_debugger.showIt(fragmentName
						+ ": checking cache for header image: \""
						+ cachedFileName + "\"");
				if (BT_fileManager.doesCachedFileExist(cachedFileName)) {
					BT_debugger.showIt(fragmentName
							+ ": header image exists in the cache: \""
							+ cachedFileName + "\"");
					myHeaderImageDrawable = BT_fileManager
							.getDrawableFromCache(cachedFileName);
					if (myHeaderImageDrawable != null) {
						setHeaderDrawable(myHeaderImageDrawable);
					}
				} else {
					BT_debugger.showIt(fragmentName
							+ ": header image does not exist in the cache, downloading from: \""
							+ imageURL + "\" then saving as: "
							+ cachedFileName + "\"");
					// The download runs on its own thread; the result returns through
					// myHeaderImageDrawable and downloadHeaderImageHandler.
					downloadHeaderImageWorker = new DownloadHeaderImageWorker();
					downloadHeaderImageWorker
							.setDownloadURL(imageURL);
					downloadHeaderImageWorker
							.setSaveAsFileName(cachedFileName);
					downloadHeaderImageWorker.setThreadRunning(true);
					downloadHeaderImageWorker.start();
				}
			}

			Display display = ((WindowManager) community2go_appDelegate.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			@SuppressWarnings("deprecation")
			int deviceWidth = display.getWidth();  // deprecated
			@SuppressWarnings("deprecation")
			int deviceHeight = display.getHeight();  // deprecated
			 BT_debugger.showIt("this is the device width "
			 + deviceWidth + ", and this is the height : " + deviceHeight);
			 // The header gets a third of the screen height, so a 1920-pixel-high display gives a
			 // 640-pixel header.
			 headerImageView.setMaxHeight(deviceHeight/3);
			 headerImageView.setMinimumHeight(deviceHeight/3);
			 headerImageViewBorder.setMaxHeight(headerImageView.getHeight());
			 headerImageViewBorder.setMinimumHeight(headerImageView.getHeight());

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.height = deviceHeight/3;
	        
		// For a round outline, padding of theStroke pixels lets the rounded background show as a
		// ring around the image; theStroke is still 1 unless the round list branch changed it.
		if (outlineStyle.equalsIgnoreCase("round")) {
			BT_debugger.showIt("header sytle is round");
			lp.setMargins(10, 20, 10, 10);
			headerImageView.setBackgroundResource(R.drawable.roundedcorners);
			headerImageView.setPadding(theStroke,theStroke,theStroke,theStroke);
			headerImageViewBorder.setBackgroundColor(theColour);
			headerImageViewBorder.setBackgroundResource(R.drawable.roundedcorners);
		}
		headerImageContainer.setLayoutParams(lp);
		}
		else {
			// remove visual elements
			headerImageContainer.setVisibility(View.GONE);
			headerImageView.setVisibility(View.GONE);
	
		}
		
		
		
		return thisScreensView;
	}

	/**
	 * Built with the no-argument constructor, this Handler is bound to the thread that creates the
	 * fragment. The message carries no data; the worker writes the drawable field before sending
	 * it.
	 */
	Handler downloadHeaderImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// this gets called on the main ui thread after the imageDownloader
			// thread completes its work
			if (myHeaderImageDrawable == null) {
				// could not download the file
				BT_debugger.showIt(fragmentName
						+ ":downloadHeaderImageHandler myHeaderDrawable is null?");
			} else { // have a downloaded image -> update the screen
				setHeaderDrawable(myHeaderImageDrawable);
			}
		}
	};

	/**
	 * Shared by onCreateView, the download worker and the handler; null after a download means the
	 * download failed.
	 */
	private Drawable myHeaderImageDrawable;

	/**
	 * Must be called on the UI thread. It shows the header and fades it from transparent to opaque
	 * over 1500 ms.
	 */
	public void setHeaderDrawable(Drawable image) {
		BT_debugger.showIt(fragmentName + ":setHeaderDrawble");
		headerImageView.setVisibility(View.VISIBLE);
		try {
			headerImageView.setImageDrawable(image);
			headerImageView.invalidate();
		} catch (Exception ex) {
			BT_debugger.showIt(fragmentName
					+ ":setHeaderDrawble EXCEPTION " + ex.toString());
		}
		// fade in logo image:
		Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeAnimation.setDuration(1500);
		headerImageView.startAnimation(fadeAnimation);
	}

	/**
	 * SAX callbacks that build posts; chars holds the text of the most recently opened element,
	 * and endElement copies it into currentPost.
	 */
	class RSSHandler extends DefaultHandler {

		private BT_screen_rssReaderPost currentPost = new BT_screen_rssReaderPost();
		StringBuffer chars = new StringBuffer();
		boolean insideItem = false;

		public void startElement(String uri, String localName, String qName,
				Attributes atts) {
			// A new buffer for each element keeps text from earlier elements out of this one.
			chars = new StringBuffer();
			if (localName.equalsIgnoreCase("item")) {
				insideItem = true;
			}
			// Thumbnail and content carry their image in a url attribute, so they are read here at
			// the start tag, not from the text.
			if (localName.trim().equals("thumbnail")) {
				String thumbnail = atts.getValue("url");
				BT_debugger.showIt("in start element thumbnail is : " + thumbnail);
				currentPost.setImage(thumbnail);
			}
			if (localName.trim().equals("content")) {
				String imageFull = atts.getValue("url");
				BT_debugger.showIt("in start element thumbnail is : " + imageFull);
				currentPost.setImageFull(imageFull);
			}
		};

		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			if (insideItem) {
				BT_debugger.showIt("this is the local name : "
						+ localName + ", and this is chars: " + chars);
				
				// Title, pubDate, url and description keep the first value seen, so a repeated
				// element inside the item does not replace it.
				if (localName.equalsIgnoreCase("title")) {
					if (currentPost.getTitle() == null) {
						currentPost.setTitle(chars.toString());
					}
				}
				if (localName.equalsIgnoreCase("pubDate")) {
					if (currentPost.getPubDate() == null) {
						currentPost.setPubDate(chars.toString());
					}
				}
				if (localName.equalsIgnoreCase("link")) {
					if (currentPost.getUrl() == null) {
						currentPost.setUrl(chars.toString());
					}
				}
				if (localName.equalsIgnoreCase("description")) {
					if (currentPost.getDescription() == null) {
						currentPost.setDescription(chars.toString());
					}
				}
				// Unlike url above, link is overwritten every time, so the last link element wins.
				if (localName.trim().equals("link")) {
					BT_debugger.showIt("element link is : " + chars.toString());
					currentPost.setLink(chars.toString());
				}
			}

			if (localName.equalsIgnoreCase("item")) {
				// Only the first <item> is stored: later items are parsed but dropped. postcount
				// is reset when the view is built.
				if (postcount < 1) {
					postList.add(currentPost);
					// A fresh post is started so that values from the stored item are not changed
					// by later elements.
					currentPost = new BT_screen_rssReaderPost();
					postcount++;
				}
			}
		}

		/**
		 * SAX may deliver one text node in several pieces, so the pieces are appended rather than
		 * assigned.
		 */
		public void characters(char ch[], int start, int length) {
			chars.append(new String(ch, start, length));
		}
	}

	class SAXHelper {
		private URL url;
		public HashMap<String, String> userList = new HashMap<String, String>();

		public SAXHelper(String url1) throws MalformedURLException {
			// An empty or malformed dataURL throws here, and loadingTask then skips parsing.
			url = new URL(url1);
		}

		/**
		 * The argument is not read. The parse fills the fragment's postList directly from the
		 * background thread, and any parse or network exception is printed and swallowed, leaving
		 * whatever was added so far.
		 */
		public RSSHandler parseContent(String parseContent) {
			RSSHandler handler = new RSSHandler();
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// do not resolve external entities in the downloaded feed
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// parser does not support these features
				}
				xr.setContentHandler(handler);
				// openStream opens the network connection, so this must run off the UI thread, as
				// it does inside loadingTask.
				xr.parse(new InputSource(url.openStream()));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return handler;
		}
	}

	/**
	 * The String result is always "" and is not used; the outcome is read from postList.
	 */
	class loadingTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {

			SAXHelper sh = null;
			try {
				// After a MalformedURLException sh stays null, nothing is parsed, and
				// onPostExecute shows an empty list.
				sh = new SAXHelper(urls[0]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (sh != null) {
				sh.parseContent("");
			}

			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			if (getActivity() == null) return; // the screen was closed while the feed loaded
			// This runs on the UI thread, so the adapter is built only after parsing has finished
			// touching postList. The progress dialog is dismissed whether or not anything loaded.
			listView.setAdapter(new BT_screen_rssReader_Adapter(getActivity(),
					postList, textColor,
					descTextColor, sectionHeaderTextColour));
			progressDialog.dismiss();
		}
	}

	public class DownloadHeaderImageWorker extends Thread {
		/**
		 * Set to true before start and back to false when run finishes.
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

		@Override
		public void run() {
			// download the header image
			community2go_appDelegate.rootApp
					.setCurrentScreenData(screenData);
			// The fragment's imageURL is used for the download.
			String useURL = BT_strings
					.mergeBTVariablesInString(imageURL);
			BT_debugger.showIt(fragmentName + ": downloading image from "
					+ useURL);
			BT_downloader objDownloader = new BT_downloader(
					useURL);
			objDownloader.setSaveAsFileName(saveAsFileName);
			// A null result reaches the handler, which logs it instead of showing a header.
			myHeaderImageDrawable = objDownloader.downloadDrawable();
			setThreadRunning(false);
			// obtainMessage creates an empty message whose only job is to wake the handler on its
			// thread.
			downloadHeaderImageHandler
					.sendMessage(downloadHeaderImageHandler.obtainMessage());
		}
	}

	private DownloadHeaderImageWorker downloadHeaderImageWorker; // thread that
															// downloads the
															// image in
															// background

}
