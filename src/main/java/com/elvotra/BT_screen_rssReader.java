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

import java.io.InputStream;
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

public class BT_screen_rssReader extends BT_fragment {
	ProgressDialog progressDialog;
	ImageView imageView;
	ListView listView;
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
	private String imageFileName;
	private String imageURL;
	private ImageView headerImageView = null;
	private int textColor = 0;
	private int descTextColor = 0;
	public ArrayList<BT_screen_rssReaderPost> postList = new ArrayList<BT_screen_rssReaderPost>();
	private String headerBackgroundColor = "";
	private String listStyle = "";
	private Drawable myHeaderImageDrawable;
	private DownloadHeaderImageWorker downloadHeaderImageWorker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate the layout we want to show our list items on
		BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\" itemType: \""
				+ screenData.getItemType() + "\" itemNickname: \"" + screenData.getItemNickname() + "\"");
		View thisScreensView = inflater.inflate(R.layout.screen_rssreader, null);
		// The view is built again on Back, and the feed is read again into an empty list.
		postList.clear();
		postcount = 0;
		listView = (ListView) thisScreensView.findViewById(R.id.listView1);
		// configure the list using preferences loaded from screenData
		BT_debugger.showIt("this is the screen data: " + screenData);

		localFileName = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "localFileName", "");
		dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");
		forceRefresh = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "forceRefresh", "");
		listRowBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listRowBackgroundColor", "#ffffff"); // default
		listRowSelectionStyle = BT_strings.getStyleValueForScreen(screenData, "listRowSelectionStyle", "");
		listTitleFontColor = BT_strings.getStyleValueForScreen(screenData, "listTitleFontColor", "#999999");
		listDescriptionFontColor = BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontColor", "#999999");
		listRowSeparatorColor = BT_strings.getStyleValueForScreen(screenData, "listRowSeparatorColor", "clear"); // default
		imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
		imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
		headerBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "headerBackgroundColor", "#ffffff"); // default
		listStyle = BT_strings.getStyleValueForScreen(screenData, "listStyle", "plain");

		String localImageFileName = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "imageFileName", "");
		String localImageURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "imageURL", "");
		// When this screen's own JSON gives an imageURL but no imageFileName, the style-level file
		// name is cleared so the URL branch below is used instead of a bundled image.
		if (localImageFileName.equalsIgnoreCase("") && !localImageURL.equalsIgnoreCase("")) {
			imageFileName = "";
		}

		// A localFileName longer than one character is seeded from the BT_Docs assets only if it
		// is not already cached. Otherwise the name comes from the item id, e.g. "42" gives
		// "42_screenData.ppt".
		if (localFileName.length() > 1) {
			saveAsFileName = localFileName;
			// first see if we have this file in the cache, if not then copy
			// from assets into cache
			if (BT_fileManager.doesCachedFileExist(saveAsFileName) == false) {
				BT_fileManager.copyAssetToCache("BT_Docs", saveAsFileName);
			}
		} else {
			saveAsFileName = screenData.getItemId() + "_screenData.ppt";
		}
		// The cached copy is deleted only when a dataURL exists, so a screen with no URL keeps its
		// file.
		if (forceRefresh.equalsIgnoreCase("1")) { // 1 means you want to force
													// refresh and re-download
													// the remote URL
			if (dataURL.length() > 1) { // if we have a URL, then delete the
										// local file so it is re-loaded
				BT_fileManager.deleteFile(saveAsFileName);
			}
		}

		if (listRowBackgroundColor.length() > 0) {
			listView.setCacheColorHint(BT_color.getColorFromHexString(listRowBackgroundColor));
			listView.setBackgroundColor(BT_color.getColorFromHexString(listRowBackgroundColor));
		}
		if (listRowSeparatorColor.length() > 0) {
			ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
			listView.setDivider(dividerColor);
			listView.setDividerHeight(1);
		}
		if (listTitleFontColor.length() > 0) {
			textColor = BT_color.getColorFromHexString(listTitleFontColor);
		}
		if (listDescriptionFontColor.length() > 0) {
			descTextColor = BT_color.getColorFromHexString(listDescriptionFontColor);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		// style round means show rounded list corners
		if (listStyle.equalsIgnoreCase("round")) {
			listView.setBackgroundResource(R.drawable.roundedcorners);
			params.setMargins(10, 20, 10, 10);
			listView.setLayoutParams(params);
			((GradientDrawable) listView.getBackground()).setStroke(1, Color.BLACK);
		}

		// drop in the loading progress bar
		progressDialog = ProgressDialog.show(this.getActivity(), "", "Loading. Please wait...", true);

		BT_debugger.showIt(" URL provided : " + dataURL);
		new loadingTask().execute(dataURL);

		// Listen for when the user selects an item in the list
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
				// Positions index postList directly, which is the same list the adapter shows. The
				// full image is preferred, then the thumbnail; with neither, the link is appended
				// to the text.
				String htmltext = postList.get(position).getDescription();
				if (htmltext == null) {
					htmltext = "";
				}
				Spanned text = Html.fromHtml(htmltext);

				if (postList.get(position).getImageFull().equalsIgnoreCase("")) {
					if (postList.get(position).getThumbnail().equalsIgnoreCase("")) {
						String link = postList.get(position).getLink();
						String description = text.toString() + " " + link;
						// Show a normal alert box
						showAlert(postList.get(position).getTitle(), description);
					} else {
						// Show a alert box with an image

						showAlertImage(postList.get(position).getTitle(), text.toString(), postList.get(position).getThumbnail(),
								postList.get(position).getLink());
					}
				}

				else {
					// Show a alert box with an image
					showAlertImage(postList.get(position).getTitle(), text.toString(), postList.get(position).getImageFull(),
							postList.get(position).getLink());
				}
			}
		});

		LinearLayout headerImageContainer = (LinearLayout) thisScreensView.findViewById(R.id.headerImageContainer);
		headerImageContainer.setBackgroundColor(BT_color.getColorFromHexString(headerBackgroundColor));
		headerImageView = (ImageView) thisScreensView.findViewById(R.id.headerImageView);

		// only show the header image if we actually have a place to put it
		headerImageView = (ImageView) thisScreensView.findViewById(R.id.headerImageView);
		if (headerImageView != null) {
			headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The header starts invisible and appears only when setHeaderDrawable gets an image.
			headerImageView.setVisibility(View.INVISIBLE);
			headerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// A bundled file name takes priority over a URL; each must be longer than one
			// character.
			if (imageFileName.length() > 1) { // a file name exists in the
												// resource folder
				BT_debugger.showIt(fragmentName + ": header image exists in resources folder: \"" + imageFileName + "\"");
				myHeaderImageDrawable = BT_fileManager.getDrawableByName(imageFileName);
				if (myHeaderImageDrawable != null) {
					setHeaderDrawable(myHeaderImageDrawable);
				}
			} else if (imageURL.length() > 1) { // an external URL is specified
				// When the image is not cached, a worker thread downloads it, and
				// downloadHeaderImageHandler applies it when done.
				String cachedFileName = BT_strings.getSaveAsFileNameFromURL(imageURL);
				BT_debugger.showIt(fragmentName + ": checking cache for header image: \"" + cachedFileName + "\"");
				if (BT_fileManager.doesCachedFileExist(cachedFileName)) {
					// file already exists in cache, use it
					BT_debugger.showIt(fragmentName + ": header image exists in the cache: \"" + cachedFileName + "\"");
					myHeaderImageDrawable = BT_fileManager.getDrawableFromCache(cachedFileName);
					if (myHeaderImageDrawable != null) {
						setHeaderDrawable(myHeaderImageDrawable);
					}
				} else {
					// file does not exist in cache, download it
					BT_debugger.showIt(fragmentName + ": header image does not exist in the cache, downloading from: \"" + imageURL
							+ "\" then saving as: " + cachedFileName + "\"");
					downloadHeaderImageWorker = new DownloadHeaderImageWorker();
					downloadHeaderImageWorker.setDownloadURL(imageURL);
					downloadHeaderImageWorker.setSaveAsFileName(cachedFileName);
					downloadHeaderImageWorker.setThreadRunning(true);
					downloadHeaderImageWorker.start();
				}
			}
		} else {
			// With no header image view in the layout, the whole header container is removed from
			// layout.
			headerImageContainer.setVisibility(View.GONE);
		}
		return thisScreensView;
	}

	/**
	 * Touches views, so it must run on the UI thread. It is called from onCreateView or from
	 * downloadHeaderImageHandler.
	 */
	public void setHeaderDrawable(Drawable image) {
		BT_debugger.showIt(fragmentName + ":setHeaderDrawble");
		headerImageView.setVisibility(View.VISIBLE);
		try {
			headerImageView.setImageDrawable(image);
			headerImageView.invalidate();
		} catch (Exception ex) {
			BT_debugger.showIt(fragmentName + ":setHeaderDrawble EXCEPTION " + ex.toString());
		}
		// A 1500 ms fade from transparent to opaque, replayed on every call.
		Animation fadeAnimation = new AlphaAnimation(0, 1);
		fadeAnimation.setDuration(1500);
		headerImageView.startAnimation(fadeAnimation);
	}

	/**
	 * Fills the fragment's postList on the background thread. The list is read only in
	 * onPostExecute, after parsing ends.
	 */
	class RSSHandler extends DefaultHandler {

		private BT_screen_rssReaderPost currentPost = new BT_screen_rssReaderPost();
		StringBuffer chars = new StringBuffer(); // For collecting element
													// characters
		boolean insideItem = false;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// Text is gathered only since the latest start tag, so for a leaf element chars holds
			// just that element's text.
			chars = new StringBuffer();

			// insideItem is never set back to false, so channel-level fields before the first item
			// are ignored and everything after it is treated as item data.
			if (localName.equalsIgnoreCase("item")) {
				this.insideItem = true;
			}
			// Thumbnail and full-image URLs come from the url attribute at the start tag, and are
			// taken whether or not an item is open.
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
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (this.insideItem) {
				BT_debugger.showIt("this is the local name : " + localName + ", and this is chars: " + chars);
				// For title, pubDate, url and description the first value in a post wins, and
				// later duplicates are ignored. setLink below is overwritten each time, so the
				// last link wins.
				if (localName.equalsIgnoreCase("title") && currentPost.getTitle() == null) {
					this.currentPost.setTitle(chars.toString());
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
				if (localName.trim().equals("link")) {
					BT_debugger.showIt("element link is : " + chars.toString());
					currentPost.setLink(chars.toString());
				}
			}
			// only the first 10 posts are kept
			if (localName.equalsIgnoreCase("item") && postcount < 10) {
				postList.add(currentPost);
				currentPost = new BT_screen_rssReaderPost();
				postcount++;

			}
		}

		@Override
		public void characters(char[] ch, int start, int length) { // collect
																	// the
																	// element's
																	// text
			chars.append(new String(ch, start, length));
		}
	}

	class SAXHelper {
		private URL url;
		public HashMap<String, String> userList = new HashMap<String, String>();

		// the constructor that takes the url string
		public SAXHelper(String urlString) throws MalformedURLException {

			url = new URL(urlString); // converting the string to
										// java.net.URL format
		}

		/**
		 * The argument is not read; the feed comes from the URL given to the constructor. On any
		 * parse or network error the handler is still returned, so posts already added to postList
		 * before the failure are still shown.
		 */
		public RSSHandler parseContent(String parseContent) {

			RSSHandler handler = new RSSHandler();
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// do not resolve external entities from the remote feed
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// feature not supported by this parser, parse as before
				}
				xr.setContentHandler(handler);
				try (InputStream in = url.openStream()) {
					xr.parse(new InputSource(in));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return handler;

		}
	}

	class loadingTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {

			SAXHelper sh = null;
			try {
				// An empty or malformed dataURL throws here, leaving sh null. Nothing is parsed,
				// but onPostExecute still runs and shows an empty list.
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
		protected void onPostExecute(String result) {
			if (getActivity() == null) return; // the screen was closed while the feed loaded

			// A section title colour of 0 leaves the section text colour as the layout sets it.
			listView.setAdapter(new BT_screen_rssReader_Adapter(getActivity(), postList, textColor, descTextColor, 0));
			progressDialog.dismiss();

		}

	}
	
	
	// _-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
	// _-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_ +
	// DownloadHeaderImageWorker subclass
	// _-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_-_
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
			// make sure the root app is pointing to this screen
			community2go_appDelegate.rootApp.setCurrentScreenData(screenData);
			// Downloads from the fragment's imageURL with BT variables merged in, and saves under
			// this worker's saveAsFileName.
			String useURL = BT_strings.mergeBTVariablesInString(imageURL);
			BT_debugger.showIt(fragmentName + ": downloading image from " + useURL);
			BT_downloader objDownloader = new BT_downloader(useURL);
			objDownloader.setSaveAsFileName(saveAsFileName);
			myHeaderImageDrawable = objDownloader.downloadDrawable();
			this.setThreadRunning(false);
			// The result goes through the Handler so setHeaderDrawable runs on the thread that
			// created the fragment, not on this worker.
			downloadHeaderImageHandler.sendMessage(downloadHeaderImageHandler.obtainMessage());
		}
	}

	/*
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * * downloadHeaderImageHandler * * * * * * * * * * * * * * * * * * * * * *
	 * * * * * * * *
	 */
	Handler downloadHeaderImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null drawable means the download produced nothing, and the header stays invisible.
			if (myHeaderImageDrawable == null) {
				BT_debugger.showIt(fragmentName + ":downloadHeaderImageHandler myHeaderDrawable is null?");
			} else {
				setHeaderDrawable(myHeaderImageDrawable);
			}
		}
	};
	
	
}
