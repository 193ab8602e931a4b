/*
 * Shows calendar events either as a month grid with day markers and a category key, or as an
 * agenda list of upcoming events, picked by the screen's agendaFlag and the "calendarView"
 * preference. Events come from the screen's own childItems JSON or from JSON downloaded from
 * eventPath into JSONData. parseScreenData turns that JSON into childItems sorted by start_date.
 * updateAgendaView then converts each item's epoch-second start_date and end_date into date and
 * "HH:mm" strings, keeps the ones in range, and fills the parallel title/desc/date/... lists that
 * createListOfEvents hands to the list adapter. calendarUpdater reads marker dates and categories
 * from CR_calendar_Utility and pushes them to the grid and key adapters, and tapping a list row
 * offers to add that event to the device calendar.
 */
package com.elvotra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotra.swanviewhs.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class EW_calendar extends BT_fragment{ 

	/**
	 * month is the month the grid shows; setNextMonth and setPreviousMonth move it to day 1 of the
	 * next or previous month. itemmonth starts as a clone of it, so advancing itemmonth never
	 * moves month.
	 */
	public GregorianCalendar month, itemmonth;// calendar instances.

	public CR_calendar_CalendarAdapter adapter;// adapter instance
	public ListView listview;
	/**
	 * Filled from CR_calendar_Utility.startDates by calendarUpdater and passed to the grid adapter
	 * with setItems.
	 */
	public ArrayList<String> items; // container to store calendar items which needs showing the event marker
	/**
	 * categories through repeats are parallel lists filled together by the filtering loops, so
	 * index i in each describes the same event. createListOfEvents passes them to
	 * cr_Calendar_listAdapter. catsummary holds each non-empty category once, for the key.
	 */
	ArrayList<String> categories;
	ArrayList<String> catsummary;
	ArrayList<String> event;
	ArrayList<String> alldesc;
	ArrayList<String> title;
	ArrayList<String> location;
	ArrayList<String> desc;
	ArrayList<String> timedesc;
	ArrayList<String> date;
	ArrayList<String> starttimes;
	ArrayList<String> endtimes;
	ArrayList<String> repeats;
	public Context mycontext;
	LinearLayout rLayout;
	Map<String, Integer> map;
	public TextView thetitle;
	public CR_calendar_KeyAdapter keyadapter;
	/**
	 * True shows the month grid and false the agenda list. It is set from agendaFlag and may then
	 * be overridden by the calendarView preference.
	 */
	public Boolean showGrid;
	public BT_item[] eventsOnThisDay;
	/**
	 * Set by parseScreenData once it has parsed an item array; onCreateView only starts loading
	 * while it is still false.
	 */
	private boolean didLoadData = false;
	/**
	 * Built as itemId + "_screenData.txt" and handed to the downloader as the file to save into.
	 */
	private String saveAsFileName = "";
	private String eventPath = "";


	public String showkey = "";
	private DownloadScreenDataWorker downloadScreenDataWorker;
	/**
	 * Text of the last download. It is written on background threads and read on the main thread.
	 * Empty means there is no downloaded data, so parseScreenData falls back to the screen's own
	 * childItems.
	 */
	private String JSONData = "";
	/**
	 * Kept sorted by the start_date string after each parseScreenData; the agenda loops and
	 * CR_calendar_Utility.readCalendarEvent both read it.
	 */
	private ArrayList<BT_item> childItems = null;//so we can create single view for every cal entry
	public List<String> textarray;

	/**
	 * Created on the main thread in onCreateView, so posted runnables such as calendarUpdater run
	 * there and may touch the adapters.
	 */
	public Handler handler;// for grabbing some event values for showing the dot
					// marker.
	public Runnable calendarUpdater = new Runnable() {

		// Rebuilds the grid markers and the category key from CR_calendar_Utility, which
		// readCalendarEvent fills from childItems. It runs on each refreshCalendar, so it sees the
		// newest parsed items.
		@Override
		public void run() {
			// Cleared first so markers from a previous month or an earlier parse do not pile up.
			items.clear();
			// These locals shadow the fields of the same names, so the list adapter's categories
			// and catsummary are not changed here.
			ArrayList<String> categories = new ArrayList<String>();
			ArrayList<String> catsummary = new ArrayList<String>();
			DateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
			BT_debugger.showIt("this is the child items array" + childItems);
			// readCalendarEvent is given the sorted childItems. The loop below then reads
			// CR_calendar_Utility.startDates and categories, so this call has to come first.
			event = CR_calendar_Utility.readCalendarEvent(getActivity(), childItems);
			Log.d("=====Event====", event.toString());
			Log.d("=====Date ARRAY====", CR_calendar_Utility.startDates.toString());

			// Assumes the categories list in CR_calendar_Utility has at least as many entries as
			// startDates, since both are read with the same index. items feeds the day markers;
			// catsummary keeps each category once for the key grid.
			for (int i = 0; i < CR_calendar_Utility.startDates.size(); i++) {
				df.format(itemmonth.getTime());
				itemmonth.add(GregorianCalendar.DATE, 1);
				items.add(CR_calendar_Utility.startDates.get(i).toString());
				categories.add(CR_calendar_Utility.categories.get(i));
				
				if (!catsummary.contains(CR_calendar_Utility.categories.get(i))){
					BT_debugger.showIt("calendar, adding to cat summary array");
					catsummary.add(CR_calendar_Utility.categories.get(i));
				}
			}
			// items and categories are built index for index, so entry i of each describes the
			// same event marker.
			adapter.setItems(items);
			adapter.setCategories(categories);
			adapter.notifyDataSetChanged();
			
			// The key adapter gets only the distinct categories, so each one shows once in the key
			// grid.
			keyadapter.setCategories(catsummary);
			keyadapter.notifyDataSetChanged();
		}
		
		
	};
	

	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and can add the refresh item.
        setHasOptionsMenu(true);
        if(screenData!=null){
            BT_debugger.showIt(fragmentName+":onCreate JSON itemId: \""+screenData.getItemId()+"\" itemType: \""+screenData.getItemType()+"\" itemNickname: \""+screenData.getItemNickname()+"\"");
        }
    }

	/**
	 * Inflates the layout, reads the screen settings, wires the adapters and buttons, and starts
	 * loading events. The agenda lists are built from whatever childItems holds at that point.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentName = "CR_calendar";
		BT_debugger.showIt(fragmentName+":onCreateView");                 
		
		mycontext = getActivity();
   	 	View thisScreensView = inflater.inflate(R.layout.calendar, container, false);


		
		String myNickname = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "itemNickname", "0");
		// For example, an itemId of "abc" gives "abc_screenData.txt".
		saveAsFileName = screenData.getItemId() + "_screenData.txt";
        
		// On the first call eventPath still holds its initial empty value, so any saved data file
		// for this screen is deleted. If the view is rebuilt on the same instance after eventPath
		// was read, the file is kept.
		if(eventPath.length() < 1) { BT_fileManager.deleteFile(saveAsFileName); }
		eventPath = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "eventPath", "");
		showkey = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "showKey", "0");
		BT_debugger.showIt("show key = " + showkey);

		// Only an agendaFlag of exactly "1" (case ignored for letters) selects the agenda list;
		// any other value, including the default "0", selects the grid.
		String myGrid = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "agendaFlag", "0");
		if (myGrid.equalsIgnoreCase("1")) {
			showGrid = false;
		} else {
			showGrid = true;  // this will give the grid page
		}
		
		// A stored preference of "agenda" or "month" wins over agendaFlag; any other value leaves
		// the agendaFlag choice in place.
		String mystring = BT_strings.getPrefString("calendarView");
		if (mystring.equals("agenda")){
			showGrid = false;
		}
		if (mystring.equals("month")){
			showGrid = true;
		}
		
		// Starts empty; parseScreenData fills it, either right below or after the download
		// finishes.
		childItems = new ArrayList<BT_item>();
	
		rLayout = (LinearLayout) thisScreensView.findViewById(R.id.text);
		listview = (ListView) thisScreensView.findViewById(R.id.listview);

        month = (GregorianCalendar) GregorianCalendar.getInstance();
		itemmonth = (GregorianCalendar) month.clone();

		items = new ArrayList<String>();

		// The adapter receives the same month object that setNextMonth and setPreviousMonth
		// change, so refreshDays works from the month currently shown.
		adapter = new CR_calendar_CalendarAdapter(getActivity(), month);

		GridView gridview = (GridView) thisScreensView.findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		
		final GridView keygridview = (GridView) thisScreensView.findViewById(R.id.keygrid);
		keyadapter= new CR_calendar_KeyAdapter(getActivity());
		keygridview.setAdapter(keyadapter);
				
		// Posting queues calendarUpdater to run after this method returns. By then parseScreenData
		// below may already have filled childItems, and it posts the updater again itself through
		// refreshCalendar.
		handler = new Handler(); // handler to access a value of the current day
									// or something like that
		handler.post(calendarUpdater); // generates the event markers of the
										// calendar

		thetitle = (TextView) thisScreensView.findViewById(R.id.title);
		// we set the month and year of the current day
		thetitle.setText(android.text.format.DateFormat.format("MMMM yyyy",month));

		RelativeLayout previous = (RelativeLayout) thisScreensView.findViewById(R.id.previous);
		// saveAsFileName always ends in "_screenData.txt", so its length test always passes. With
		// an eventPath the data is fetched by download_file, whose onPostExecute calls
		// updateAgendaView. Without one, the screen's own child items are parsed at once.
		if (didLoadData == false) {
			BT_debugger.showIt("haven't yet loaded data");
			if (saveAsFileName.length() > 1) {
				BT_debugger.showIt("save as filename greater than 1 " + saveAsFileName);
				if (eventPath.length() > 1) {
					BT_debugger.showIt(fragmentName + ":onCreateview downloading screen data from URL");
					new download_file().execute("");
			
				} else {
					parseScreenData("");
				}
			}
		}

		// Both arrow buttons change month and then call refreshCalendar, which redraws the days
		// and the title and reposts the marker update.
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPreviousMonth(); // subtract one from the current view month
				refreshCalendar(); // calling calendar invalidate
			}
		});

		RelativeLayout next = (RelativeLayout) thisScreensView.findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNextMonth();
				refreshCalendar();

			}
		});
		
		// Agenda mode hides the grid and the arrows and lists upcoming events built from
		// childItems as parsed so far. While a download is still running that list is empty;
		// updateAgendaView rebuilds it when the download ends.
		if (showGrid == false) {
			BT_debugger.showIt("show grid is false");
			gridview.setVisibility(GridView.GONE);
			View theheader = thisScreensView.findViewById(R.id.header);
			theheader.setBackgroundResource(R.drawable.calendar_top_clear);
			previous.setVisibility(RelativeLayout.GONE);
			next.setVisibility(RelativeLayout.GONE);
			thetitle.setText("Upcoming Events");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params.setMargins(10, 10, 10, 10);
			thetitle.setLayoutParams(params);
			title = new ArrayList<String>();
			desc = new ArrayList<String>();
			date = new ArrayList<String>();
			timedesc = new ArrayList<String>();
			alldesc = new ArrayList<String>();
			starttimes = new ArrayList<String>();
			endtimes= new ArrayList<String>();
			location= new ArrayList<String>();
			repeats= new ArrayList<String>();	
			categories  = new ArrayList<String>();	
			catsummary  = new ArrayList<String>();	

			// The ch lists hold every child item, unfiltered, in sorted order. The loop further
			// down copies only the items in range into the field lists.
			ArrayList<String> chtitle= new ArrayList<String>();
			ArrayList<String> chdesc= new ArrayList<String>();
			ArrayList<String> chdate= new ArrayList<String>();
			ArrayList<String> chstarttimes= new ArrayList<String>();
			ArrayList<String> chendtimes= new ArrayList<String>();
			ArrayList<String> chlocation= new ArrayList<String>();
			ArrayList<String> chrepeats= new ArrayList<String>();
			ArrayList<String> chcategories= new ArrayList<String>();
			ArrayList<String> chcatsummary= new ArrayList<String>();
			String[] eventTitles =new String[childItems.size()];
			for (int i = 0; i < eventTitles.length; i++) {
				BT_item tmpItem = childItems.get(i);
				chtitle.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", ""));
				// start_date is read as whole seconds since the epoch and must be numeric, since
				// Long.parseLong throws on anything else. A missing value becomes "0", the epoch
				// itself.
				chdate.add(getDate(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
				chdesc.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "description", ""));
				chstarttimes.add(getTimeOfDay(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
				// With no end_date, the end time repeats the start time, so an event starting at
				// 09:30 shows "09:30 - 09:30".
				if (!"0".equals(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0"))){
				chendtimes.add(getTimeOfDay(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0"))));
				}
				else{
					chendtimes.add(getTimeOfDay(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
				}
				chlocation.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "location", ""));
				chrepeats.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "rrule", ""));
				chcategories.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "category", "")); 	
				BT_debugger.showIt("Calendar ew , adding to chcategory");
				// Empty categories stay in chcategories to keep indexes aligned, but are left out
				// of the summary.
				if (!BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "category", "").equalsIgnoreCase("")){
					String thecat = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "category", "");
					if (!chcatsummary.contains(thecat)){
					chcatsummary.add(thecat);
				}				
			}
				
				eventTitles[i] = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", "");

			}
			
			for (int i = 0; i < chdate.size(); i++) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // simple date format
				SimpleDateFormat altformatter = new SimpleDateFormat("EEEE d MMM yyyy"); // formatted to show in the page
				// Rebuilds a full timestamp from the two strings; for example, a start time of
				// "09:30" becomes "... 09:30:00" after the yyyy-MM-dd date.
				String dateInString = chdate.get(i) + " " + chstarttimes.get(i) + ":00";
				Date mydate = new Date();
                Date todayDate = new Date();
                Date now = new Date();
				// If parsing fails, mydate keeps its initial value, the current time.
				try {
					mydate = formatter.parse(dateInString);
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String formatted = altformatter.format(mydate);
                Date myDateAtMidnight = dateAtBeginningOfDayForDate(mydate);
                Date todayAtMidnightDate = dateAtBeginningOfDayForDate(todayDate);
                String myDateAtMidnightString = myDateAtMidnight.toString();
                Date nowDate = new Date();
                String myNowDateString = nowDate.toString();
                String mytodayAtMidnightDateString = todayAtMidnightDate.toString();
                // Grid mode keeps events on today's date, compared through the toString of both
                // midnight values. Agenda mode keeps events that start after today's midnight, so
                // events earlier today still appear.
                if ((myDateAtMidnightString.equals(mytodayAtMidnightDateString) && showGrid) || (mydate.after(todayAtMidnightDate)&& !showGrid)){
				BT_debugger.showIt("the date falls in the right range");
				desc.add(chdesc.get(i));
				title.add(chtitle.get(i));
				timedesc.add(chstarttimes.get(i) + " - " + chendtimes.get(i));
				starttimes.add(chstarttimes.get(i));
				location.add(chlocation.get(i));
				repeats.add(chrepeats.get(i));
				categories.add(chcategories.get(i));
				BT_debugger.showIt("Calendar ew1, adding to category from chcategories");
				// catsummary becomes the summary of all child items, not just the ones kept here.
				catsummary = chcatsummary;
				date.add(formatted);
				endtimes.add(chendtimes.get(i));
				alldesc.add( chtitle.get(i) + " Date: " + chdate.get(i) + "  Time: " + chstarttimes.get(i) + " - " + chendtimes.get(i) + " Desc: "+ chdesc.get(i));
			}
		}

			createListOfEvents(listview);
		}

		// Clicking a day cell rebuilds the list from the CR_calendar_Utility lists for that date.
		// Clicking a greyed day from a neighbouring month moves the grid to that month first.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				BT_debugger.showIt("test point7");
				// Old rows are dropped and the list is hidden, so nothing from a previous
				// selection stays visible if the new day has no events.
				if (rLayout.getChildCount() > 0) {
					BT_debugger.showIt("removing views from rlayout and listview");

					rLayout.removeAllViews();
					listview.removeAllViews();
				}
				listview.setVisibility(View.INVISIBLE);
				// Fresh lists so the previous day's events do not carry over into this selection.
				desc = new ArrayList<String>();
				date = new ArrayList<String>();
				timedesc = new ArrayList<String>();
				alldesc = new ArrayList<String>();
				starttimes = new ArrayList<String>();
				endtimes= new ArrayList<String>();
				title = new ArrayList<String>();
				location = new ArrayList<String>();
				repeats = new ArrayList<String>();
				categories = new ArrayList<String>();
				catsummary = new ArrayList<String>();		// category summary

				((CR_calendar_CalendarAdapter) parent.getAdapter()).setSelected(v);
				// dayString holds one "yyyy-MM-dd" string per cell. replaceFirst strips leading
				// zeros so that "02" parses as 2.
				String selectedGridDate = CR_calendar_CalendarAdapter.dayString.get(position);
				String gridvalueString = selectedGridDate.split("-")[2].replaceFirst("^0*", "");// taking last part of date. ie; 2 from 2012-12-02.
				int gridvalue = Integer.parseInt(gridvalueString);
				// navigate to next or previous month on clicking offdays.
				if ((gridvalue > 10) && (position < 8)) {
					setPreviousMonth();
					refreshCalendar();
				} else if ((gridvalue < 7) && (position > 28)) {
					setNextMonth();
					refreshCalendar();
				}
				((CR_calendar_CalendarAdapter) parent.getAdapter()).setSelected(v);

				Date mynowDate = new Date();

				// startDates must use the same "yyyy-MM-dd" form as the cell strings, since grid
				// mode matches them with equals.
				for (int i = 0; i < CR_calendar_Utility.startDates.size(); i++) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); // simple date format
				 
					String dateInString = CR_calendar_Utility.startDates.get(i); 
					Date mydate = new Date();
					try {
						mydate = formatter.parse(dateInString);
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					
					// Grid mode keeps events whose start date equals the clicked cell. Agenda mode
					// keeps events whose date, at midnight, is after the current time.
					if ((CR_calendar_Utility.startDates.get(i).equals(selectedGridDate)&& showGrid)||(mydate.after(mynowDate))&& (showGrid==false)) {
						desc.add(CR_calendar_Utility.descriptions.get(i));
						title.add(CR_calendar_Utility.nameOfEvent.get(i));
						timedesc.add(CR_calendar_Utility.startTimes.get(i) + " - " + CR_calendar_Utility.endTimes.get(i));
						starttimes.add(CR_calendar_Utility.startTimes.get(i));
						endtimes.add(CR_calendar_Utility.endTimes.get(i));
						alldesc.add(CR_calendar_Utility.nameOfEvent.get(i) + " Date: " + CR_calendar_Utility.startDates.get(i) + "  Time: " + CR_calendar_Utility.startTimes.get(i) + " - " + CR_calendar_Utility.endTimes.get(i)+ " Desc: "+ CR_calendar_Utility.descriptions.get(i));
						location.add(CR_calendar_Utility.locations.get(i));
						repeats.add(CR_calendar_Utility.repeats.get(i));
						categories.add(CR_calendar_Utility.categories.get(i));
						BT_debugger.showIt("Calendar ew, adding to category from categories in utitlity 1");
						// The key summary is replaced by the utility's own list whenever at least
						// one event matches.
						catsummary = CR_calendar_Utility.catsummary;
						date.add(new SimpleDateFormat("EEEE d MMM yyyy").format(mydate));
					}
					
				}
				
				// With no matching event, the list stays hidden, as set above.
				if (desc.size()>0){
					createListOfEvents(listview);
							
				}
				desc = null;
				

			}
		});


		thisScreensView.invalidate(); 
		return thisScreensView; 
	}

	
    @Override
    public void onStart() {
		BT_debugger.showIt(fragmentName+":onStart");		
        super.onStart();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	BT_debugger.showIt("in on resume");
        // Reparses JSONData and rebuilds the agenda each time the fragment returns to the
        // foreground.
        updateAgendaView();   // update so we see changes on app get focus again
  
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a refresh started from the menu creates this worker; here it is just marked as no
        // longer running.
        if(downloadScreenDataWorker!=null){
        	downloadScreenDataWorker.setThreadRunning(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

 
	/**
	 * Hides the list, because it belongs to the old selection. Past the last month the year rolls
	 * over: month index 11 becomes index 0 of the next year, always on day 1.
	 */
	protected void setNextMonth() {
		listview.setVisibility(ListView.INVISIBLE);
		if (month.get(GregorianCalendar.MONTH) == month.getActualMaximum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) + 1), month.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1, 1);
		}

	}

	
	/**
	 * The mirror of setNextMonth: month index 0 becomes the last month of the previous year, on
	 * day 1.
	 */
	protected void setPreviousMonth() {
		listview.setVisibility(ListView.INVISIBLE);
		if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) - 1, 1);
		}

	}

	protected void showToast(String string) {
		Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Order matters: the adapter first rebuilds its days for the current month, then
	 * calendarUpdater is posted to refill the markers, and the title shows the month as "MMMM
	 * yyyy".
	 */
	public void refreshCalendar() {
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater); // generate some calendar items

		thetitle.setText(android.text.format.DateFormat.format("MMMM yyyy",month));
	}

	/**
	 * Builds a new list adapter from the current field lists and shows it. A row click opens a
	 * dialog that can hand the event to the device calendar app.
	 */
	public void createListOfEvents(ListView v) {
		BT_debugger.showIt("in create list of events");
		cr_Calendar_listAdapter myadapter;
		if (v != null) {
			myadapter = new cr_Calendar_listAdapter(v.getContext(), title, desc, date , starttimes,endtimes, location, repeats,categories,catsummary);  // cr_Calendar_listAdapter is a custom listadapter class
		} else {
			myadapter = new cr_Calendar_listAdapter(getActivity(), title, desc, date,starttimes, endtimes,location,repeats,categories,catsummary);
		}
		v.setVisibility(ListView.VISIBLE);
		v.setAdapter(myadapter);
		// The row click expects each adapter item to be a String[] holding title, formatted date,
		// start time, end time, description, location and rrule at indices 0 to 6.
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BT_debugger.showIt("on click");
				String[] myitemarray = (String[]) parent.getItemAtPosition(position);
				String s = myitemarray[4];
				final String eventtitle = myitemarray[0];
				final String starttime = myitemarray[2];
				final String endtime = myitemarray[3];
				String mydate = myitemarray[1];

				BT_debugger.showIt("this is the mydate string :"+mydate+":");
				mydate = mydate.trim();
				DateTimeFormatter format =  DateTimeFormat.forPattern("EEEE d MMM yyyy");
				BT_debugger.showIt("got format");
				// The date text is parsed back with the same "EEEE d MMM yyyy" pattern and the same
				// (default) locale that built the list.
				DateTime instance = format.withLocale(Locale.getDefault()).parseDateTime(mydate);

				// Joda months run from 1 to 12, while java.util.Calendar months start at 0; that
				// is why the intent code sets month - 1, so month 3 becomes Calendar.MONTH 2.
				int month_number = instance.getMonthOfYear();

				String month_text = instance.monthOfYear().getAsText(Locale.ENGLISH);
				int day_number = instance.getDayOfMonth();
				int year_number = instance.getYear();
				System.out.println("Month Number: " + month_number);
				System.out.println("Month Text:   " + month_text);
				System.out.println("day number: " + day_number);
				System.out.println("year number:" + year_number);
				final int year = year_number;
				final int month = month_number;
				final int day = day_number;

				// Start and end times come from getTimeOfDay as zero-padded "HH:mm", so characters
				// 0-1 are the hour and 3-4 are the minute, e.g. "09:30" gives 9 and 30. Any other
				// format throws here.
				String charhour = starttime.substring(0,2);
				final int hour =  Integer.parseInt(charhour);
				String charminute = starttime.substring(3,5);
				final int minute =  Integer.parseInt(charminute); 

				String charendhour = endtime.substring(0,2);
				final int endhour =  Integer.parseInt(charendhour);
				String charendminute = endtime.substring(3,5);
				final int endminute =  Integer.parseInt(charendminute); 
				
				final String mylocation = myitemarray[5];
				final String myrrule = myitemarray[6];

				final String description = myitemarray[4];
				// The dialog shows the location and the description joined by " - ", and the same
				// text becomes the calendar event's description.
				final String mydesc = mylocation + " - " + description;
				
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button builds the intent. The end time is set on the
						// same date as the start, so begin and end share one day.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							BT_debugger.showIt("positive button clicked, which is " + which);
							Calendar cal = Calendar.getInstance();
							GregorianCalendar calDate = new GregorianCalendar(); // this is the date you want
													// to add
													// event
							calDate.set(Calendar.YEAR, year);
							calDate.set(Calendar.MONTH, month - 1);
							calDate.set(Calendar.DAY_OF_MONTH, day);
							calDate.set(Calendar.HOUR_OF_DAY, hour);
							calDate.set(Calendar.MINUTE, minute);
							calDate.set(Calendar.SECOND, 0);
							calDate.set(Calendar.MILLISECOND, 0);
							BT_debugger.showIt("cal date is " + calDate);
							Intent intent = new Intent(Intent.ACTION_EDIT);
							// ACTION_EDIT with this item type opens the device calendar's event
							// editor, pre-filled from the extras below.
							intent.setType("vnd.android.cursor.item/event");
							intent.putExtra("beginTime", calDate.getTimeInMillis());
							calDate.set(Calendar.HOUR_OF_DAY, endhour);
							calDate.set(Calendar.MINUTE, endminute);
							intent.putExtra("endTime", calDate.getTimeInMillis());
							intent.putExtra("allDay", false);
							intent.putExtra("title", eventtitle);
							intent.putExtra("description", mydesc);
							
							// rrule and eventLocation are added only when they are neither empty
							// nor a single space, so blank values never reach the editor.
							if (!(myrrule.equals(" ") || myrrule.equals(""))){
							intent.putExtra("rrule", myrrule);
							}
							if (!(mylocation.equals(" ") || mylocation.equals(""))){							
							intent.putExtra("eventLocation", mylocation);
							}
							
							startActivity(intent);
							break;

						default:
							break;
						}
					}
				};
			    TextView message = new TextView( getActivity()) ;
			    message.setPadding(15,15,15,15);
                final SpannableString s1 = new SpannableString(mydesc);
                // Linkify turns web addresses, email addresses and phone numbers in the text into
                // links. LinkMovementMethod lets taps on them open the link.
                Linkify.addLinks(s1, Linkify.ALL);
                message.setText(s1);
                message.setMovementMethod(LinkMovementMethod.getInstance());
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle(eventtitle);
				adb.setView(message);
				// Not cancelable, so only the two buttons close the dialog.
				adb.setCancelable(false);
				adb.setPositiveButton("Add to calendar", dialogClickListener);
				adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int id) {
						dialog.cancel();
					}
				});

				adb.create()
						.show();
			}
		});
	}
	
	/**
	 * An empty string means no download, so the screen's own "childItems" array is used; otherwise
	 * the whole string must be a top-level JSON array. Each element becomes a BT_item that keeps
	 * its JSON object, and the list is then re-sorted by start_date.
	 */
	public void parseScreenData(String theJSONString) {
        try{
            childItems.clear();

            JSONArray items=null;

            if(theJSONString.length()<1) {
                BT_debugger.showIt("jsonstring length empty so need to get child items");
                // there is no downloaded data
                // use the item's child items defined in the Builder
                if(screenData.getJsonObject().has("childItems")){
                    items = screenData.getJsonObject().getJSONArray("childItems");
                }
            }else{
                BT_debugger.showIt("thejson string length is greater than zero");
                // there is downloaded data
                JSONArray raw = new JSONArray(theJSONString);
                items = raw;
            }

            if(items!=null){
                for(int i=0;i<items.length();i++){
                    JSONObject tmpJson = items.getJSONObject(i);

                    BT_item tmpItem = new BT_item();
                    if(tmpJson.has("itemId")){
                        tmpItem.setItemId(tmpJson.getString("itemId"));
                    }
                    if(tmpJson.has("itemType")){
                        tmpItem.setItemType(tmpJson.getString("itemType"));
                    }
                    tmpItem.setJsonObject(tmpJson);
                    childItems.add(tmpItem);
                }
                
                
                BT_item[] mStrings = childItems.toArray(new BT_item[childItems.size()]);
                // start_date values are compared as strings, so the order matches numeric order
                // only when they have the same number of digits; for example, "999" sorts after
                // "1000".
                java.util.Arrays.sort(mStrings, new Comparator<BT_item>() {
                    @Override
                    public int compare(final BT_item entry1, final BT_item entry2) {
                        final String time1 = BT_strings.getJsonPropertyValue(entry1.getJsonObject(), "start_date", "0");
                        final String time2 = BT_strings.getJsonPropertyValue(entry2.getJsonObject(), "start_date", "0");
                        return time1.compareTo(time2);
                    }
                });
                
                childItems.clear();                        //clear incoming array
                for (BT_item s : mStrings) {
                	System.out.println( BT_strings.getJsonPropertyValue(s.getJsonObject(), "start_date", "0"));                    	
                	childItems.add(s);
                	}

                didLoadData = true; // so don't try to download the data again
            }else{
                BT_debugger.showIt(fragmentName+":parseScreenData NO CHILD ITEMS?");
            }
        } catch(Exception e) {
            BT_debugger.showIt(fragmentName+":parseScreenData EXCEPTION "+e.toString());
        }
        BT_debugger.showIt("end parse screen data");
        // Runs after every parse, so the grid markers always follow the newest childItems.
        refreshCalendar();
	}
	
    /**
     * Started from the refresh menu item. It shows progress and runs DownloadScreenDataWorker,
     * which reports back through downloadScreenDataHandler; with no eventPath it only hides the
     * progress again.
     */
    public void refreshScreenData(){
        BT_debugger.showIt(fragmentName+":refreshScreenData");
    	showProgress(null,null);
    	if(eventPath.length()>1) {
    		BT_debugger.showIt("in refresh screen data, saveasfilename is " + saveAsFileName);
            downloadScreenDataWorker = new DownloadScreenDataWorker();
            downloadScreenDataWorker.setDownloadURL(eventPath);
            downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
            downloadScreenDataWorker.setThreadRunning(true);
            downloadScreenDataWorker.start();

        } else {
            BT_debugger.showIt(fragmentName+":refreshScreenData NO DATA URL for this screen? Not downloading.");
            hideProgress();
        }
    }

    /**
     * Created as a field initializer on the main thread, so handleMessage runs there and may
     * update views. An empty JSONData after a download is shown as an error alert.
     */
    Handler downloadScreenDataHandler = new Handler() {
	    @Override
        public void handleMessage(Message msg) {
	        if (getActivity() == null) return; // the screen was closed while its data loaded
	        if(JSONData.length()<1){
	            hideProgress();
	            showAlert(getString(R.string.errorTitle),getString(R.string.errorDownloadingData));
	        }else{
                hideProgress();
                BT_debugger.showIt("in download screen data handler, about to refresh the view");
	            updateAgendaView();
	        }
	    }
    };

    /**
     * Downloads from eventPath after merging the app's variables into it, stores the text in
     * JSONData and then sends one empty message so the handler can refresh the agenda.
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
            String useURL = BT_strings.mergeBTVariablesInString(eventPath);
            BT_downloader objDownloader = new BT_downloader(useURL);
            objDownloader.setSaveAsFileName(saveAsFileName);
            JSONData = objDownloader.downloadTextData();
            setThreadRunning(false);
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
        }
    }
   
	/**
	 * Copies the array into a new list of the same size, keeping its order.
	 */
	static <T> List<T> arrayToList(final T[] array) {
		final List<T> l = new ArrayList<T>(array.length);
	 
		for (final T s : array) {
			l.add(s);
		}
		return (l);
	}
	 
	/**
	 * Milliseconds keep their old value. The callers compare results through Date.toString, which
	 * shows only whole seconds.
	 */
	public Date dateAtBeginningOfDayForDate(Date inputDate) {
	    // Use the Calendar class to get the year, month, and day components of the date
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(inputDate);
	    // Set the time to 00:00:00 to get the beginning of the day
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    Date beginningOfDay = calendar.getTime();
	    return beginningOfDay;
	}
	
	/**
	 * Takes seconds, not milliseconds, hence the factor of 1000. The date is formatted in the
	 * device's default time zone, so 86400 gives the day after the epoch in a UTC zone.
	 */
	public static String getDate(long seconds)
	{
	            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); // simple date format
	         
	        Calendar calendar = Calendar.getInstance(); // creates calendar
	        calendar.setTimeInMillis(seconds*1000); // sets calendar time/date
	        return formatter.format(calendar.getTime()); // returns event date
	        
	}
	/**
	 * Zero-padded 24-hour "HH:mm" in the device's time zone; for example, 3600 gives "01:00" in a
	 * UTC zone. createListOfEvents relies on this fixed width.
	 */
	public static String getTimeOfDay(long seconds){
		SimpleDateFormat myformatter = new SimpleDateFormat("HH:mm"); // simple date format
	    Calendar calendar = Calendar.getInstance(); // creates calendar
	    calendar.setTimeInMillis(seconds*1000); // sets calendar time/date
	    return myformatter.format(calendar.getTime()); // returns event time
	}
	
	public static Date getDateDate(long seconds)
	{
		Date date=new Date(seconds*1000);
	    return date;  
	}
	/**
	 * Used by onCreateView for the first load. It shows a progress dialog, reads the whole
	 * eventPath response into JSONData in the background, then rebuilds the agenda on the main
	 * thread.
	 */
	public class download_file extends AsyncTask<String, Void, String> {

	    ProgressDialog mProgressDialog;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mProgressDialog = new ProgressDialog(getActivity());
	        mProgressDialog.setMessage("Getting Events..");
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setCancelable(false);
	        mProgressDialog.show();

	    }

	    protected void onProgressUpdate(String... progress) {
	        Log.d("ANDRO_ASYNC","progress update");
	        // setting progress percentage
	        mProgressDialog.setMessage("Extracting " + progress[1] + "...");
	        mProgressDialog.setProgress(100
	                * Integer.valueOf(progress[0])
	                );
	    }

	    @Override
	    protected void onPostExecute(String dirName) {
			// updateAgendaView runs only when the dialog is still showing; the dialog cannot be
			// cancelled by the user.
			if (mProgressDialog.isShowing()) {
	            mProgressDialog.dismiss();
				updateAgendaView();  // refresh list view

	        }

	    }

	    @Override
	    protected String doInBackground(String... params) {

				try {
                    BT_debugger.showIt("doing in background");
					URL url = new URL(eventPath);
					BufferedReader in = new BufferedReader(
							new InputStreamReader(url.openStream()),
							8192);

					String str;
					StringBuilder total= new StringBuilder();
					// Lines are joined without separators, which keeps JSON text valid, because a
					// JSON string cannot hold a raw newline.
					while ((str = in.readLine()) != null) {
						// str is one line of text; readLine() strips newline
						// characters
						total.append(str);
					}
					
					
					in.close();
  	
					JSONData = total.toString();
				} catch (Exception e) {
                    // On failure JSONData is empty, so the following parse falls back to the
                    // screen's own child items.
                    JSONData = "";
					BT_debugger.showIt(
							":downloadTextData from URL EXCEPTION: "
									+ e.toString() + " URL: " + eventPath);
				}
			
	        return null;
	    }
	}
	
	// update view so can pick up changes on return or reload of page
	void updateAgendaView(){

        // Parsing first makes childItems reflect the newest JSONData; parseScreenData also calls
        // refreshCalendar, which updates the grid markers.
        parseScreenData(JSONData);

        title = new ArrayList<String>();
        desc = new ArrayList<String>();
        date = new ArrayList<String>();

        timedesc = new ArrayList<String>();
        alldesc = new ArrayList<String>();
        starttimes = new ArrayList<String>();
        endtimes= new ArrayList<String>();
        location= new ArrayList<String>();
        repeats= new ArrayList<String>();
        categories  = new ArrayList<String>();
        // catsummary is kept if it already exists. It is replaced by chcatsummary once any item
        // passes the filter below.
        if (catsummary == null) {
            catsummary = new ArrayList<String>();
        }
        

        ArrayList<String> chtitle= new ArrayList<String>();
        ArrayList<String> chdesc= new ArrayList<String>();
        ArrayList<String> chdate= new ArrayList<String>();
        ArrayList<String> chstarttimes= new ArrayList<String>();
        ArrayList<String> chendtimes= new ArrayList<String>();
        ArrayList<String> chlocation= new ArrayList<String>();
        ArrayList<String> chrepeats= new ArrayList<String>();
        ArrayList<String> chcategories= new ArrayList<String>();
        ArrayList<String> chcatsummary= new ArrayList<String>();
        
        String[] eventTitles =new String[childItems.size()];
        for (int i = 0; i < eventTitles.length; i++) {
            BT_item tmpItem = childItems.get(i);
            chtitle.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", ""));
            chdate.add(getDate(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
            chdesc.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "description", ""));
            chstarttimes.add(getTimeOfDay(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
            if (!"0".equals(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0"))){
            chendtimes.add(getTimeOfDay(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0"))));
            }
            else{
				chendtimes.add(getTimeOfDay(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
            }
            chlocation.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "location", ""));
            chrepeats.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "rrule", ""));
            BT_debugger.showIt("getting category from file event: " + BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "category", ""));
            chcategories.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "category", "")); 	
			if (!BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "category", "").equalsIgnoreCase("")){
				String thecat = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "category", "");
				if (!chcatsummary.contains(thecat)){
				chcatsummary.add(thecat);
			}			
		}	
            eventTitles[i] = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", "");

        }

        for (int i = 0; i < chdate.size(); i++) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // simple date format
            SimpleDateFormat altformatter = new SimpleDateFormat("EEEE d MMM yyyy"); // formatted to show in the page
            String dateInString = chdate.get(i) + " " + chstarttimes.get(i) + ":00";
            Date mydate = new Date();
            Date todayDate = new Date();
            Date now = new Date();
            try {
                mydate = formatter.parse(dateInString);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            String formatted = altformatter.format(mydate);
            Date myDateAtMidnight = dateAtBeginningOfDayForDate(mydate);
            Date todayAtMidnightDate = dateAtBeginningOfDayForDate(todayDate);
            String myDateAtMidnightString = myDateAtMidnight.toString();
            Date nowDate = new Date();
            String myNowDateString = nowDate.toString(); 
            String mytodayAtMidnightDateString = todayAtMidnightDate.toString(); 
            if ((myDateAtMidnightString.equals(mytodayAtMidnightDateString) && showGrid) || (mydate.after(todayAtMidnightDate)&& !showGrid)){
                BT_debugger.showIt("the date falls in the right range");
                desc.add(chdesc.get(i));
                title.add(chtitle.get(i));
                timedesc.add(chstarttimes.get(i) + " - " + chendtimes.get(i));
                starttimes.add(chstarttimes.get(i));
                endtimes.add(chendtimes.get(i));
                location.add(chlocation.get(i));
                repeats.add(chrepeats.get(i));
				categories.add(chcategories.get(i));
				BT_debugger.showIt("Calendar ew, adding to category from chcategories");
				catsummary = chcatsummary;
                date.add(formatted);
                alldesc.add( chtitle.get(i) + " Date: " + chdate.get(i) + "  Time: " + chstarttimes.get(i) + " - " + chendtimes.get(i) + " Desc: "+ chdesc.get(i));
            }
        }


        // Only agenda mode redraws the list here. In grid mode the list is built when a day cell
        // is clicked.
        if (showGrid == false) {

            thetitle.setText("Upcoming Events");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.setMargins(10, 10, 10, 10);
            thetitle.setLayoutParams(params);
            createListOfEvents(listview);
        }
	}

	// The refresh menu item downloads the events from eventPath again.
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item is added only when there is a URL to download from; its id of 1 is what
		// onOptionsItemSelected checks.
		if (eventPath.length() > 1) {
			MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.refreshScreenData));
			menuItem.setIcon(BT_fileManager.getDrawableByName("bt_refresh.png"));
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 1 is the refresh item; all other items go to the superclass.
		if (item.getItemId() == 1) {
			refreshScreenData();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
