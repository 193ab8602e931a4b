package com.elvotra;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotra.swanviewhs.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cr_flickr extends BT_fragment implements AbsListView.OnScrollListener{

	private boolean didCreate = false;
	private boolean didLoadData = false;
	private String JSONData = "";
	private ArrayList<String> childItems = null;
	private ArrayList<String> filteredMenuItems = null;
	private ArrayList<String> displayMenuItems = null;
	private ArrayList<String> photoIds = null;
	private ArrayList<String> photoNames = null;
	private ArrayList<String> photoURLs = null;
	private ListView myListView = null;
	private int selectedIndex = -1;
	public boolean isFlinging = false;
	private EditText searchBar = null;
	private LayoutInflater inflater;

	public String dataURL = "";
	public String saveAsFileName = "";

	public String listStyle = "";	//plain, grouped
	public String preventAllScrolling = "";
	public String listBackgroundColor = "";
	public String listRowBackgroundColor = "";
	public String listRowSelectionStyle = "";
	public String listTitleFontColor = "";
	public String listRowSeparatorColor = "";
	public String flickrApiKey = "";
	public String searchString = "";
	public String photoSetType = "";
	public int flickrType = 0;
	public String detailsBackgroundColor = "";
	public String detailsFontColor = "";
	
	public int listRowHeight = 0;
	public int listTitleHeight = 0;
	public int listTitleFontSize = 0;
	
	private boolean isFragment= true;

	public int FLICKR_PHOTOSET = 0;

	public int FLICKR_GALLERY = 1;

	public int FLICKR_SEARCH = 2;
	
	public String FLICKR_PREFIX = "cr_flickr_";
	
	/* ****************************************************************************
	 * onCreateView
	 */
	private String fragmentName = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		isFragment = true;
		LinearLayout baseView = null;

		BT_debugger.showIt(fragmentName + ":onCreate-fragment"); 
		View thisScreensView = inflater.inflate(R.layout.screen_cr_flickr, null);

		//now populate the page data
		//get and save each layout parameter
		listStyle = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listStyle","");
		preventAllScrolling = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"preventAllScrolling","");
		listBackgroundColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listBackgroundColor","");
		listRowSelectionStyle = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listRowSelectionStyle","");
		listTitleFontColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listTitleFontColor","#000000");
		
		listRowSeparatorColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listRowSeparatorColor","");
		flickrApiKey = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"flickrApiKey","");
		searchString = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"searchString","");
		photoSetType = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"flickrType","");
		detailsBackgroundColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"detailsBackgroundColor","");
		detailsFontColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"detailsFontColor","");
		

		if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) 
		{
			// A non-numeric value in the screen data makes Integer.parseInt throw
			// NumberFormatException.
			listRowHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listRowHeightLargeDevice","25"));
			listTitleHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listTitleHeightLargeDevice","25"));
			listTitleFontSize = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listTitleFontSizeLargeDevice","18"));
		} else {
			listRowHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listRowHeightSmallDevice","25"));
			listTitleHeight = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listTitleHeightSmallDevice","25"));
			listTitleFontSize = Integer.parseInt(BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"listTitleFontSizeSmallDevice","18"));
		}
		
		// Any other value, including an empty one, leaves flickrType at its initial 0, the
		// photoset case.
		if(photoSetType.equalsIgnoreCase("PHOTOSET")){
			flickrType = FLICKR_PHOTOSET;
		}else if(photoSetType.equalsIgnoreCase("GALLERY")){
			flickrType = FLICKR_GALLERY;
		}else if(photoSetType.equalsIgnoreCase("SEARCH")){
			flickrType = FLICKR_SEARCH;
		}
		
		//allocate the arraylists, which onStart then loads
		didLoadData = false;
		childItems = new ArrayList<String>();
		filteredMenuItems = new ArrayList<String>();
		displayMenuItems = new ArrayList<String>();
		photoIds = new ArrayList<String>();
		photoNames = new ArrayList<String>();
		photoURLs = new ArrayList<String>();

		//get the screen's data URL and cache file name
		dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"dataURL","");
		// For example, item id abc gives abc_screenData.txt. Because of this suffix, the length
		// test in onStart passes once this method has run.
		saveAsFileName = screenData.getItemId() + "_screenData.txt";
		//without a data URL, drop any cached screen data
		if (dataURL.length() < 1) BT_fileManager.deleteFile(saveAsFileName);

		//set up the list view
		myListView = (ListView) thisScreensView.findViewById(R.id.flickrView);
		myListView.setOnScrollListener(this);
		myListView.setVerticalScrollBarEnabled(false);
		myListView.setHorizontalScrollBarEnabled(false);
		myListView.setFastScrollEnabled(false);
		myListView.setSmoothScrollbarEnabled(false);
		
		childItemAdapter = new ChildItemAdapter();
		myListView.setAdapter(childItemAdapter);
		
		//fix display
		preventAllScrolling = "1";
		if (preventAllScrolling.equalsIgnoreCase("1"))
		{
		}
		
		//fix background color
		if (listBackgroundColor.length() > 0) 
		{
			// The cache color hint matches the background, so rows are not drawn in the default
			// hint color while scrolling.
			myListView.setCacheColorHint(BT_color.getColorFromHexString(listBackgroundColor));
			myListView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
		}
		//fix row separator color
		if (listRowSeparatorColor.length() > 0) {
			ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
			// setDividerHeight has to come after setDivider, because setDivider resets the height
			// from the drawable.
			myListView.setDivider(dividerColor); myListView.setDividerHeight(1);
		}

		//listen for changes in searchBar
		BT_debugger.showIt(fragmentName+ ": listen for changes in searchBar");
		searchBar = (EditText) thisScreensView.findViewById(R.id.searchBar);
		searchBar.setOnKeyListener(new View.OnKeyListener() 
		{
		    public boolean onKey(View v, int keyCode, KeyEvent event) 
		    {
		        // hide the keyboard when the "enter" key is used; other keys edit the text
		        if (keyCode == KeyEvent.KEYCODE_ENTER)
		        {
		            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(searchBar.getWindowToken(),0);
		        }
		        return keyCode == KeyEvent.KEYCODE_ENTER;
		    }
		});
		BT_debugger.showIt(fragmentName + ": searchBar retrieved - setting up changeListener");
		searchBar.addTextChangedListener(new TextWatcher() 
		{
			
			public void afterTextChanged(Editable s) {}	//no op
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} //no op

			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				//when text is changed in the search bar, filter the list and redraw 
				filteredMenuItems.clear();
				String thisItem = "";
				String thisItemTitle = "";
				String searchBarText = searchBar.getText().toString();
				
				for (int i=0; i<photoIds.size();i++)
				{
					thisItem = photoIds.get(i);
					thisItemTitle = photoNames.get(i);
					// This is a case-insensitive substring match on the title. An empty search
					// text matches every title.
					if (thisItemTitle.toLowerCase().indexOf(searchBarText.toLowerCase()) > -1) 
					{
						filteredMenuItems.add(thisItem);
					}
				}
			        
				// With an empty search bar every photo is shown (a copy of the ids, which the sort
				// below must not reorder).
				if (searchBar.getText().toString().length() > 0)
				{
					displayMenuItems = filteredMenuItems;
				} else {
					displayMenuItems = new ArrayList<String>(photoIds);
				}	

				 BT_debugger.showIt(fragmentName + ": number of menu items=" + displayMenuItems.size());
				
				// The list is sorted in place.
				Collections.sort(displayMenuItems, new compareBTitems());
				
				//redraw table data 
				childItemAdapter.notifyDataSetChanged();
				myListView.invalidate();
				getActivity().runOnUiThread(new Runnable() 
				{	public void run() 
					{
					} 
				});
			}
		});

		if(isFragment== false)
		{
			baseView.addView(thisScreensView); baseView.invalidate();
		}
		didCreate = true;
		return thisScreensView;
    }

	/* ****************************************************************************
	 * onStart
	 */
    @Override
	public void onStart() 
	{
		super.onStart();
		
		// The adapter is recreated only when onCreateView has not already made one.
		if (childItemAdapter == null) {
			childItemAdapter = new ChildItemAdapter();
		}
		//download the data for this screen on start. response is handled by downloadScreenDataHandler
		if (!didLoadData && saveAsFileName.length() > 1) 
		{
			if (BT_fileManager.doesCachedFileExist(saveAsFileName)) 
			{
				//use the data file in the cache
				BT_debugger.showIt(fragmentName + ":onStart using cached screen data");
				String parseData = BT_fileManager.readTextFileFromCache(saveAsFileName);
				parseScreenData(parseData);
				
			} else if (dataURL.length() > 1)
			{	//file did not exist in cache and a URL was specified for downloading the data. Use the URL
				BT_debugger.showIt(fragmentName + ":onStart downloading screen data from URL");
				refreshScreenData();
				
			} else 
			{	//file did not exist and no URL was specified for downloading, so use the hardcoded data exists in the app's config file
				BT_debugger.showIt(fragmentName + ":onStart using data from app's configuration file");
				parseScreenData("");
			}
			
		}
	}
    
    
	/* ****************************************************************************
	 * onResume
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The selection is restored only after data has loaded. The count check keeps setSelection
		// from being given a row past the end of the list.
		if (didCreate && didLoadData && selectedIndex > -1 && myListView != null && myListView.getAdapter().getCount() >= selectedIndex)
		{
			//restore the previously selected row
			myListView.requestFocusFromTouch();
			myListView.setSelection(selectedIndex);
		}
	}

	/* ****************************************************************************
	 * onPause
	 */
	@Override
	public void onPause() 
	{
		super.onPause();
	}

	/* ****************************************************************************
	 * onStop
	 */
	@Override
	public void onStop() 
	{
		super.onStop();
		
		//stop the downloadScreenDataWorker on exit
		if (downloadScreenDataWorker != null) 
		{			
			downloadScreenDataWorker.setThreadRunning(false);
		}
	}

	/* ****************************************************************************
	 * onDestroy
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	/* ****************************************************************************
	 * loadFlickrPhotos
	 * 		from the data in a photosetType, construct a URL and download the 
	 * 		photos then show the detailed screen data for the photo selected
	 */
	public void loadFlickrPhotos()
	{
		String urlString = "";
		switch (flickrType)
		{
			// The FLICKR_ constants are non-final fields, which Java does not accept as case
			// labels, so the literal values 0, 1 and 2 stand in for them here and must be kept in
			// step with those fields.
			case 0:	//FLICKR_PHOTOSET :
	
				urlString = "https://api.flickr.com/services/rest/?method=flickr.photosets.getPhotos"+
		   		"&api_key="+ flickrApiKey+
		   		"&photoset_id="+ searchString +
		   		"&format=json&nojsoncallback=1";
	    
	    		break;		
	    		
			case 1:	//FLICKR_GALLERY :
				
				urlString = "https://api.flickr.com/services/rest/?method=flickr.galleries.getPhotos"+
		   		"&api_key="+ flickrApiKey+
		   		"&gallery_id="+ searchString +
		   		"&format=json&nojsoncallback=1";	
	    		
				break;
	    		
			case 2:	//FLICKR_SEARCH :
				
				urlString = "https://api.flickr.com/services/rest/?method=flickr.photos.search"+
		   		"&api_key="+ flickrApiKey+
		   		"&tags="+  searchString +
		   		"&per_page=10"+
		   		"&format=json&nojsoncallback=1";	
				break;
				 
			// An unknown type builds the same tag search as case 2.
			default:
				urlString = "https://api.flickr.com/services/rest/?method=flickr.photos.search"+
		   		"&api_key="+ flickrApiKey+
		   		"&tags="+  searchString +
		   		"&per_page=10"+
		   		"&format=json&nojsoncallback=1";	
				break;
				
	    }
		
		BT_debugger.showIt(fragmentName + ": request URL:"+ urlString);

		
		// a new query replaces the photos of the last one
		photoIds.clear();
		photoNames.clear();
		photoURLs.clear();
		jsonResponse = "";
		String theJSONString = getJsonString(urlString);
		didLoadData = true;
		try
		{

			JSONArray photos = null;
			
			// An empty or malformed body throws JSONException, which the catch below absorbs, so
			// the photo lists stay empty.
			JSONObject raw = new JSONObject( theJSONString);
			
			// Photos are read from the top-level photoset object (sets) or photos object (galleries
			// and searches). A response without either leaves photos null, and nothing is added.
			if(raw.has("photoset")) 
			{				
				JSONObject photoSet = raw.getJSONObject("photoset");
				if(photoSet.has("photo")) 
				{
					photos = photoSet.getJSONArray("photo");
				}
			} else if (raw.has("photos") && raw.getJSONObject("photos").has("photo"))
			{
				photos = raw.getJSONObject("photos").getJSONArray("photo");
			}

			if (photos != null) 	//this array holds all the data for each photo.
			{	
				for (int i = 0; i < photos.length(); i++) {
					JSONObject tmpPhoto = photos.getJSONObject(i);
					
					String photoId = "";
					String photoName = "";
					String photoSecret = "";
					String photoFarm = "";
					String photoServer = "";


					if (tmpPhoto.has("id")) photoId = tmpPhoto.getString("id");   
					if (tmpPhoto.has("secret")) photoSecret = tmpPhoto.getString("secret");
					if (tmpPhoto.has("farm")) photoFarm = tmpPhoto.getString("farm");
					if (tmpPhoto.has("server")) photoServer = tmpPhoto.getString("server");
					if (tmpPhoto.has("title")) photoName = tmpPhoto.getString("title");
					
					// photoIds, photoNames and photoURLs stay index-aligned: each photo adds
					// exactly one entry to every list, even when some of its fields are missing.
					photoIds.add(photoId.length() > 0 ? photoId : "noID");
					photoNames.add(photoName.length() > 0 ? photoName : "Untitled");
					
					String photoURL = "https://farm"+ photoFarm+
							 ".static.flickr.com/"+ photoServer+"/"+photoId+"_"+photoSecret ;
					
					photoURLs.add(photoURL);
					BT_debugger.showIt(fragmentName + ": adding photo:" + photoURL);
				}
			} 
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		//photoIds and photoNames have been loaded. we can now populate the listview that lists those. 
		displayMenuItems = new ArrayList<String>(photoIds);

		//listen for the user clicking on a photo in the list
		AdapterView.OnItemClickListener listItemClickHandler = new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				//remember this user selected row for later
				selectedIndex = position;
					
				//load the correct screen based on the user's selection

				BT_item screenObjectToLoad = null;
				int screenLinked = 0;	
				BT_item screenObjectToLoadObject = new BT_item();
					
				//currently getting id for selectedItem
				String idToSearch = displayMenuItems.get(position);
				String tmpID;
				// If several ids match, the last one wins. If none matches, index 0 is used.
				int indexNumberMatch = 0;
				//loop through the objects and find the one that matches the display name
				for (int idIndex = 0; idIndex < photoIds.size(); idIndex++) {
					tmpID = photoIds.get(idIndex);
					if (tmpID.equalsIgnoreCase(idToSearch)) {
						indexNumberMatch = idIndex;
					}
				}
				
					String photoId = photoIds.get(indexNumberMatch);
					String titleText = photoNames.get(indexNumberMatch);
					// This is the same file name under which downloadPhotosFromFlickr caches the
					// thumbnail and under which getView looks it up, e.g. cr_flickr_99.jpg.
					String fileName = FLICKR_PREFIX + photoId + ".jpg";
					String photoURL = photoURLs.get(indexNumberMatch)+".jpg";
					
					//initialize variables
					screenObjectToLoadObject.setItemId(photoId);
					screenObjectToLoadObject.setItemNickname(photoId);
					screenObjectToLoadObject.setItemType("Cr_flickr_image");
					
					JSONObject theJson = new JSONObject();
					try{
					theJson.put("itemId", screenObjectToLoadObject.getItemId());
					theJson.put("itemNickname", screenObjectToLoadObject.getItemNickname());
					theJson.put("itemType", screenObjectToLoadObject.getItemType());
					theJson.put("titleText", titleText);
					theJson.put("backgroundImageName", fileName);
					theJson.put("backgroundColor", detailsBackgroundColor);
					theJson.put("backgroundImageScale", "fullScreenPreserve");
					theJson.put("imageURL", photoURL);
						}catch(JSONException e){
							e.printStackTrace();
						}
					screenObjectToLoadObject.setJsonObject(theJson);
						
			screenObjectToLoad = screenObjectToLoadObject;
			screenLinked = 1;
				
				//now load the screen
				if (screenLinked != 0) 
				{
					loadScreenObject(screenData, screenObjectToLoad);	//load screen
				} else {
					BT_debugger.showIt(fragmentName + ":handleItemTap " +"ERROR. No screen is connected to this item?");
				}
			}

		};

		myListView.setOnItemClickListener(listItemClickHandler);
        // Setting the adapter again makes the list re-read its count after the new data.
        myListView.setAdapter(childItemAdapter);
        myListView.invalidate();
	  
	    downloadPhotosFromFlickr();
	    
	}
	
    static Bitmap bm;
    
	public void downloadPhotosFromFlickr(){
		BT_debugger.showIt(fragmentName + ": downloadPhotosFromFlickr");

		
		//for each photo 
		String theURL;
		String photoID;
		BT_debugger.showIt("in download photos from flicker section");
		for (int i = 0; i<photoURLs.size(); i++)
		{
			//small thumbnail URL
			theURL = photoURLs.get(i) + "_s.jpg";
			
			photoID = FLICKR_PREFIX + photoIds.get(i) + ".jpg";
			
			if(photoID.equalsIgnoreCase(FLICKR_PREFIX + "noId.jpg")){
				theURL = "nil";
			}
			
			String theUrl = theURL;
			BT_debugger.showIt("the url is " + theUrl);
			
			//download only if the file is not already in the cache
			if (!BT_fileManager.doesCachedFileExist(photoID)) 
			{
				BT_debugger.showIt("cached file doesn't exist");
		 
		    //download the thumbnail from its own URL and save it under its own name
		    new myDownloadBitmapTask().execute(theUrl, photoID);
		    myListView.invalidate();
				}
		
		
					}//end for
	}
	public void downloadImageFromURL(String theURL, String TheFileName){
	}

	
	/**
	 * The download runs on its own thread, but join() makes the caller wait until the whole body
	 * has been read. On any exception the result is the empty string, which loadFlickrPhotos then
	 * fails to parse.
	 */
	public String getJsonString(final String theURL){
	Thread performDownloadThread = new Thread(new Runnable() {
		public void run() 
		{	
			try 
			{	
				URL url = new URL(theURL);
				// The reader uses an 8192-character buffer, and lines are joined without their
				// line breaks.
				BufferedReader in =	new BufferedReader(new InputStreamReader(url.openStream()), 8192);
				String inputLine;
	
				while ((inputLine = in.readLine()) != null) jsonResponse += inputLine;
				in.close();
			} catch (Exception e) 
			{
				jsonResponse = "";
				BT_debugger.showIt(fragmentName + ":downloadTextData from URL EXCEPTION: " + e.toString() + " URL: " + theURL);
			}
		}
	});
	
		performDownloadThread.start();
		
		try
		{
			performDownloadThread.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	  
			return jsonResponse;
		}

    public String jsonResponse = "";
    
	
	/**********************************************************
	 * onScrollStateChanged
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// isFlinging is true only while the list is in a fling. Every other scroll state clears
		// it.
		if (scrollState != SCROLL_STATE_FLING)
		{
			isFlinging = false;
		} else {
			isFlinging = true;
		}
	}
	
	
	/**********************************************************
	 * onScroll
	 */
	@Override
	public void onScroll(AbsListView view,
		int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	private ChildItemAdapter childItemAdapter;
	
	/* ****************************************************************************
	 * getFileExt
	 */
	public String getFileExt(String fileName){
		
		//text after the last "."
		return fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
	}
	/* ****************************************************************************
	 * Create rows for the list view
	 */
	private class ChildItemAdapter extends BaseAdapter
	{
	    public int getCount() {
	        return displayMenuItems.size(); 
		}

	    public Object getItem(int position) {
	    	// A position equal to the size returns null. Any other position outside the list
	    	// throws from ArrayList.get.
	    	return position == displayMenuItems.size() ? null : displayMenuItems.get(position);
	    }

	    public long getItemId(int position) {
	        return position;
	    }

		Drawable chevron_detailsDrawable = null;
		Drawable chevron_arrowDrawable = null;
		ImageView iconView = null;
		TextView titleView = null;
		ImageView indicatorView = null;
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	    	View rowView = convertView;
	        //populate the view with the appropriate data
	    	BT_debugger.showIt(fragmentName + ": getView");
            
            //populate with the correct photo data
            String idToSearch = displayMenuItems.get(position);
            String tmpID;
            //set default to 0 if not equal to search criteria
            int indexNumberMatch = 0;
            
            //loop through objects and find the one that matches the display name
            for (int i = 0; i < photoIds.size(); i++){
                tmpID = photoIds.get(i);
                if(tmpID.equalsIgnoreCase(idToSearch)){
                    indexNumberMatch = i;
                }
            }
            
            
	        String photoId = photoIds.get(indexNumberMatch);
	        String photoNameFromID = FLICKR_PREFIX + photoId + ".jpg";
	        // If there is no cached thumbnail, the bundled noIcon.png is shown instead.
	        if(!BT_fileManager.doesCachedFileExist(photoNameFromID)){
	        	photoNameFromID = "noIcon.png";
	        }
	        String titleText =  photoNames.get(indexNumberMatch);
	        String rowAccessoryType = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "rowAccessoryType", "none");
	        
	        // Drawables are loaded and the row is inflated only for new rows. Recycled rows reuse
	        // their views and the drawables loaded earlier.
	        if (rowView == null)
	        {
		        //fetch static images from application resources
		        chevron_detailsDrawable = BT_fileManager.getDrawableByName("bt_chevron_details.png");
		        chevron_arrowDrawable = BT_fileManager.getDrawableByName("bt_chevron_arrow.png");
		        
		        //create row from resource
		        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        rowView = inflater.inflate(R.layout.cr_flickr_cell, parent, false);
	        }
	        	        
	        //bind UI to static icon and value
	        titleView = (TextView)rowView.findViewById(R.id.titleView); titleView.setTextSize(listTitleFontSize);
	        indicatorView = (ImageView)rowView.findViewById(R.id.indicatorView);
	        iconView = (ImageView)rowView.findViewById(R.id.iconView);
	        	        
	        //fix display of font color
			rowView.setTag(photoId);
			if (listTitleFontColor.length() > 0) titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
			if (listTitleFontSize > 0) titleView.setTextSize(listTitleFontSize);
			
			titleView.setText(titleText);
						
			//if a row accessory is specified, show it. 
			if (rowAccessoryType.equalsIgnoreCase("none"))
			{
				indicatorView.setVisibility(View.GONE);
			} else {
				indicatorView.setVisibility(View.VISIBLE);
				if (rowAccessoryType.equalsIgnoreCase("details")) {
					indicatorView.setImageDrawable(chevron_detailsDrawable);
				} else {
					indicatorView.setImageDrawable(chevron_arrowDrawable);
				}
			}
			
			// This runs after the accessory choice and overrides it: an empty title always hides
			// the indicator, and a non-empty one always shows it, even when rowAccessoryType is
			// none.
			if(titleText.length() < 1) 
			{
				indicatorView.setVisibility(View.GONE);
			} else {
				indicatorView.setVisibility(View.VISIBLE);
			}
			
			//show the cached thumbnail, or the named default icon
			Drawable icon;
			// A cached thumbnail is read from the cache. The noIcon.png fallback is read from the
			// app's bundled images.
			if (BT_fileManager.doesCachedFileExist(photoNameFromID))
			{
				icon = BT_fileManager.getDrawableFromCache(photoNameFromID);
			} else {
				icon = BT_fileManager.getDrawableByName(photoNameFromID);
			}
			
			if (iconView != null) iconView.setImageDrawable(icon);
	        
	        return rowView;
	    }
	}

	/* ****************************************************************************
	 * downloadScreenData 
	 */
    private DownloadScreenDataWorker downloadScreenDataWorker;

	/**
	 * The passed string is not read. Every path ends in loadFlickrPhotos, which queries Flickr
	 * itself.
	 */
	public void parseScreenData(String theJSONString) 
	{
		BT_debugger.showIt(fragmentName + ":parseScreenData"); 
		loadFlickrPhotos();
	}
	
	public void refreshScreenData()
	{
		BT_debugger.showIt(fragmentName + ":refreshScreenData"); 
		showProgress(null, null);
		
		//start a downloadScreenDataWorker
		if (dataURL.length() > 1) 
		{
			downloadScreenDataWorker = new DownloadScreenDataWorker();
			downloadScreenDataWorker.setDownloadURL(dataURL );
			downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
			downloadScreenDataWorker.setThreadRunning(true);
			downloadScreenDataWorker.start();
		} else {
			BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
		}
		
	}
	


    
	/* ****************************************************************************
	 * Class: DownloadScreenDataWorker 
	 */
	public class DownloadScreenDataWorker extends Thread
	{
		boolean threadRunning = false;
		String downloadURL = "";
		String saveAsFileName = "";
		
		void setThreadRunning(boolean bolRunning)
		{
			threadRunning = bolRunning;
		}
		
		void setDownloadURL(String theURL)
		{
			downloadURL = theURL;
		}
		
		void setSaveAsFileName(String theFileName)
		{
			saveAsFileName = theFileName;
		}
		
        public void run()
        {
        	//save this screen's data in the application
        	community2go_appDelegate.rootApp.setCurrentScreenData(screenData);
        	
        	//	submit downloader
        	String useURL = BT_strings.mergeBTVariablesInString(dataURL);
        	BT_debugger.showIt(fragmentName + ": downloading screen data from " + useURL);
        	
			BT_downloader objDownloader = new BT_downloader(useURL);
			objDownloader.setSaveAsFileName(saveAsFileName);
			// JSONData is written on the worker thread before the message is sent, so the handler
			// reads the finished value.
			JSONData = objDownloader.downloadTextData();
			
			setThreadRunning(false);
			downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
        }
	}
	
	
	/* ****************************************************************************
	 * downloadScreenDataHandler
	 */
	Handler downloadScreenDataHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (getActivity() == null) return; // the screen was closed while its data loaded
			// An empty download shows an error alert and keeps the current list. Any other text
			// triggers a reload.
			if (JSONData.length() < 1) 
			{
				hideProgress();
				showAlert(getString(R.string.errorTitle),getString(R.string.errorDownloadingData));
			} else {
				//parse the data and reload and redisplay the new data
				hideProgress();
				parseScreenData(JSONData);
			}
		}
	};
	
	 /* ****************************************************************************
	 * Method: loadBitmap
	 *   1. Calls openHttpConnection to create a connection to the URL passed in
	 *   2. Calls BitmapFactory to decode the stream into the shared bitmap
	 *   3. Returns the shared bitmap
	 */
	public static Bitmap loadBitmap(String imageURL, BitmapFactory.Options options)  
	{
	    InputStream in = null;
	    try {
	        in = openHttpConnection(imageURL);
	        // bm is static and shared by every instance and task.
	        bm = BitmapFactory.decodeStream(in, null, options);
	        if (in != null) in.close();
	    } catch (IOException e1) {
	    }
	    return bm;
	}
	 
	/* ****************************************************************************
	 * Method: openHttpConnection
	 *     1. Creates a new URL object from the passed in URL string
	 *     2. Opens a connection and casts the connection as an HttpURLConnection
	 *     3. Sets the connections request method to GET
	 *     4. Connects and verifies that the response code is HTTP_OK (equals 200)
	 *     5. If response is HTTP_OK then grab the input stream and return it
	 */
    private static InputStream openHttpConnection(String strURL)  throws IOException 
	{
        InputStream inputStream = null;
        URL url = new URL(strURL);
        URLConnection conn = url.openConnection();
		
        try {
			// A non-HTTP URL fails this cast. Like a failed connect, it is caught below, and null
			// is returned.
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod("GET"); httpConn.connect();
			// Only a 200 response yields a stream. Any other code returns null.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) { inputStream = httpConn.getInputStream();
			}
			
		} catch (Exception ex) {}
		
        return inputStream;
	}
	    
	/********************* CLASS DEFINITION FOR USING ASYNCTASK ********************/

	private class myDownloadBitmapTask extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... params) 
	    {
	        //set up bitmap options
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inSampleSize = 1;
	 
	        //Download params[0] and save it in the cache as params[1]
	        bm = null;
	        Bitmap thumbnail = loadBitmap(params[0], options);
	        if (thumbnail == null) return "";
	        BT_fileManager.saveImageToCache(thumbnail, params[1]);
	        // The URL string itself is passed to onPostExecute, which treats an empty one as a
	        // failed download.
	        return params[0];
	    }
	 
	    @Override
	    public void onPostExecute(String imageUrl) {
	        //show the saved thumbnail in its row
	        if (!imageUrl.equals("")) {
				childItemAdapter.notifyDataSetChanged();
	        }
	        else {
	            Toast.makeText(getActivity(), "unable to download image" , Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
    /********************* END OF CLASS DEFINITION ********************/
	    
	/* ****************************************************************************
	 * class: compareBTitems
	 *   sorts the ids in ascending order
	 */
	class compareBTitems implements Comparator<String>
	{
	    /**
	     * Plain case-sensitive String order on ids, so "10" sorts before "9" and "B" before "a".
	     */
	    public int compare(String item1, String item2) 
		{
	        return item1.compareTo(item2);
	    }
	    
	}
}
