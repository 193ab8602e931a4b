/*
 * Shows a screen's events as a month grid or as a list of upcoming events, and lets the user copy
 * one event into the device calendar. Event JSON comes from a cached file, a download from
 * eventPath, or the screen's own childItems, and parseScreenData turns it into childItems sorted
 * by start_date. refreshCalendar rebuilds the grid, and calendarUpdater refills the static event
 * lists in CR_calendar_Utility that the grid's day taps read. The agenda path filters childItems
 * into parallel string lists (title, desc, date, starttimes and the rest) that share one index per
 * event, and hands them to createListOfEvents. onResume and each finished download call
 * updateAgendaView, which parses JSONData again and rebuilds those lists.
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
import java.util.Arrays;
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

/**
 * Fragment holding the displayed month, the loaded events and the filtered lists; most state lives
 * in fields so the click handlers, the download callbacks and updateAgendaView can share it.
 */
public class CR_calendar extends BT_fragment {
	/**
	 * month is the month shown in the grid and title, moved by setNextMonth and setPreviousMonth;
	 * itemmonth starts as a copy of it and is advanced one day per event inside calendarUpdater.
	 */
	public GregorianCalendar month, itemmonth;
	public CR_calendar_CalendarAdapter adapter;
	public Handler handler;
	/**
	 * Start-date strings copied in order from CR_calendar_Utility.startDates by calendarUpdater
	 * and handed to the grid adapter.
	 */
	public ArrayList<String> items;
	public Context mycontext;
	public ListView listview;
	/**
	 * True for the month grid, false for the agenda list; set in onCreateView and read by every
	 * filter to choose between events on one day and upcoming events.
	 */
	public Boolean showGrid;
	public TextView thetitle;

	// support for parse screen data method
	private boolean didLoadData = false;
	/**
	 * Cache file name, the item id plus "_screenData.txt", so its length is always above 1 and the
	 * length check in onCreateView always passes.
	 */
	private String saveAsFileName = "";
	private String eventPath = "";
	/**
	 * Raw JSON array text of the events; empty means the screen's own childItems are used. Written
	 * by the background download code and read on the main thread when parseScreenData runs again.
	 */
	private String JSONData = "";
	/**
	 * Events parsed from JSON and sorted by start_date; each parseScreenData call clears and
	 * refills it, so it always reflects the last parse.
	 */
	private ArrayList<BT_item> childItems = null;

	// support for merged event variables

	ArrayList<String> date, desc, title, location, timedesc, alldesc,
			repeats, categories, starttimes, endtimes;
	Map<String, Integer> map;
	ArrayList<String> event;
	/**
	 * Distinct non-empty categories of all events, in first-seen order, rebuilt by
	 * createListOfEvents for the list adapter.
	 */
	ArrayList<String> catsummary;
	public List<String> textarray;

	public BT_item[] eventsOnThisDay;

	LinearLayout rLayout;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs and can add the refresh item.
		setHasOptionsMenu(true);

		if (screenData != null) {
			BT_debugger.showIt(fragmentName + ":onCreate JSON itemId: \""
					+ screenData.getItemId() + "\" itemType: \""
					+ screenData.getItemType() + "\" itemNickname: \""
					+ screenData.getItemNickname() + "\"");
		}
	}

	/**
	 * Builds the view, picks grid or agenda mode, starts loading events and wires the month arrows
	 * and day taps. The load source is chosen in order: cached file, then download from eventPath,
	 * then the screen's own childItems.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set a global variable to the Screen Name for the BT_fragment class.
		fragmentName = "CR_calendar";

		BT_debugger.showIt(fragmentName + ":onCreateView");

		mycontext = this.getActivity();

		View thisScreensView = inflater
				.inflate(R.layout.calendar, container, false);

		String itemNickname = BT_strings.getJsonPropertyValue(
				screenData.getJsonObject(), "itemNickname", "0");

		BT_debugger.showIt("item nickname is " + itemNickname);

		// build a local filename for saving any downloaded screen data
		saveAsFileName = screenData.getItemId() + "_screenData.txt";

		BT_debugger.showIt("getting event path variable");
		// eventPath decides where events come from; an empty value means no download, no refresh
		// menu item and deletion of any cached file.
		eventPath = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),
				"eventPath", "");
		BT_debugger.showIt("setting event path to : " + eventPath);

		// if this screen did not download data from a URL,
		// be sure to delete the cached screen data
		// or else we'll wind up with stale data forever
		if (eventPath.length() < 1) {
			BT_fileManager.deleteFile(saveAsFileName);
		}

		String myGrid = BT_strings.getJsonPropertyValue(
				screenData.getJsonObject(), "agendaFlag", "0");

		// agendaFlag "1" selects the agenda list; anything else, including a missing value that
		// defaults to "0", selects the month grid, and the calendarView preference below overrides
		// either.
		if (myGrid.equalsIgnoreCase("1")) {
			showGrid = false;
		} else {
			showGrid = true;
		}

		// A saved preference of "agenda" or "month" wins over agendaFlag; any other value keeps
		// the flag's choice.
		String mystring = BT_strings.getPrefString("calendarView");

		if (mystring.equals("agenda")) {
			showGrid = false;
		}

		if (mystring.equals("month")) {
			showGrid = true;
		}

		// childItems must exist before any parse below, because parseScreenData clears it first.
		childItems = new ArrayList<BT_item>();

		rLayout = (LinearLayout) thisScreensView
				.findViewById(R.id.text);
		listview = (ListView) thisScreensView.findViewById(R.id.listview);

		// Both calendars start at the current moment; month keeps today's day of month until the
		// first month change sets it to day 1.
		month = (GregorianCalendar) GregorianCalendar.getInstance();
		itemmonth = (GregorianCalendar) month.clone();

		items = new ArrayList<String>();

		// The adapter receives the same month instance that setNextMonth and setPreviousMonth
		// change.
		adapter = new CR_calendar_CalendarAdapter(this.getActivity(), month);

		GridView gridview = (GridView) thisScreensView
				.findViewById(R.id.gridview);
		gridview.setAdapter(adapter);

		handler = new Handler();
		// Posted rather than run, so calendarUpdater runs on this thread after onCreateView
		// returns, once any synchronous parse below has filled childItems.
		handler.post(calendarUpdater);

		thetitle = (TextView) thisScreensView.findViewById(R.id.title);

		thetitle.setText(android.text.format.DateFormat.format("MMMM yyyy",
				month));

		RelativeLayout previous = (RelativeLayout) thisScreensView
				.findViewById(R.id.previous);

		// didLoadData is false for a new fragment instance, so this loading happens once per
		// instance; onResume still parses again each time.
		if (!didLoadData) {
			BT_debugger.showIt("haven't yet loaded data");

			if (saveAsFileName.length() > 1) {
				BT_debugger
						.showIt("save as filename greater than 1 "
								+ saveAsFileName);
				// A cached file wins over a fresh download even when eventPath is set; only the
				// refresh menu item forces a new download.
				if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {

					// load screen data from cache folder
					BT_debugger.showIt(fragmentName
							+ ":onStart using cached screen data");
					// kept as the screen's data, which onResume parses again
					JSONData = BT_fileManager
							.readTextFileFromCache(saveAsFileName);
					parseScreenData(JSONData);

				} else {

					if (eventPath.length() > 1) {

						// download screen data from URL
						BT_debugger
								.showIt(fragmentName
										+ ":onCreateview downloading screen data from URL");
						// download_file runs asynchronously, so childItems are still empty for the
						// agenda code below; its onPostExecute later calls updateAgendaView to
						// fill the list.
						new download_file().execute("");
					} else {

						// use screen data from app's configuration file
						BT_debugger
								.showIt(fragmentName
										+ ":oncreateview using data from app's configuration file");
						// An empty string makes parseScreenData read the screen's own childItems
						// array.
						parseScreenData("");
					}
				}

			}

		}

		// Each arrow moves month by one and rebuilds the grid and title through refreshCalendar.
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setPreviousMonth();
				refreshCalendar();
			}
		});

		RelativeLayout next = (RelativeLayout) thisScreensView
				.findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setNextMonth();
				refreshCalendar();

			}
		});

		// Agenda mode hides the grid and month arrows and builds the upcoming-events list at once
		// from whatever childItems hold now.
		if (showGrid == false) {
			BT_debugger.showIt("show grid is false");
			gridview.setVisibility(View.GONE);
			View theheader = thisScreensView.findViewById(R.id.header);
			// change the calendar top background

			theheader.setBackgroundResource(R.drawable.calendar_top_clear);

			// get rid of the next and previous controls
			previous.setVisibility(View.GONE);
			next.setVisibility(View.GONE);

			// change the title
			thetitle.setText("Upcoming Events");

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			params.setMargins(10, 10, 10, 10);
			thetitle.setLayoutParams(params);

			// get the main array used in the agenda view
			title = new ArrayList<String>();
			desc = new ArrayList<String>();
			date = new ArrayList<String>();
			timedesc = new ArrayList<String>();
			alldesc = new ArrayList<String>();
			starttimes = new ArrayList<String>();
			endtimes = new ArrayList<String>();
			location = new ArrayList<String>();
			repeats = new ArrayList<String>();
			categories = new ArrayList<String>();

			// these are arrays (temporary) for the child elements

			ArrayList<String> chtitle = new ArrayList<String>();
			ArrayList<String> chdesc = new ArrayList<String>();
			ArrayList<String> chdate = new ArrayList<String>();
			ArrayList<String> chstarttimes = new ArrayList<String>();
			ArrayList<String> chendtimes = new ArrayList<String>();
			ArrayList<String> chlocation = new ArrayList<String>();
			ArrayList<String> chrepeats = new ArrayList<String>();
			ArrayList<String> chcategories = new ArrayList<String>();

			// One pass per event collects its fields into temporary lists at the same index;
			// start_date and end_date are read as seconds since the epoch.
			String[] eventTitles = new String[childItems.size()];

			for (int i = 0; i < eventTitles.length; i++) {

				BT_item tmpItem = childItems.get(i);

				chtitle.add(BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "event_title", ""));
				// getDate and getTimeOfDay split one start_date into "yyyy-MM-dd" and "HH:mm" in
				// the default time zone; a missing start_date becomes 0, the epoch, and a
				// non-numeric one throws NumberFormatException.
				chdate.add(getDate(Long.parseLong(BT_strings
						.getJsonPropertyValue(tmpItem.getJsonObject(),
								"start_date", "0"))));
				chdesc.add(BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "description", ""));

				chstarttimes.add(getTimeOfDay(Long.parseLong(BT_strings
						.getJsonPropertyValue(tmpItem.getJsonObject(),
								"start_date", "0"))));

				// An absent or "0" end_date makes the end time equal to the start time, so such an
				// event shows as "10:00 - 10:00".
				if (!"0".equals(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),
						"end_date", "0"))) {
					chendtimes.add(getTimeOfDay(Long.parseLong(BT_strings
							.getJsonPropertyValue(tmpItem.getJsonObject(),
									"end_date", "0"))));
				} else {
					chendtimes.add(getTimeOfDay(Long.parseLong(BT_strings
							.getJsonPropertyValue(tmpItem.getJsonObject(),
									"start_date", "0"))));
				}

				chlocation.add(BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "location", ""));
				chrepeats.add(BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "rrule", ""));
				chcategories.add(BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "category", ""));

				eventTitles[i] = BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "event_title", "");

			}

			BT_debugger.showIt("date.size = " + chdate.size());

			// keep today's events (grid) or upcoming events (agenda)
			for (int i = 0; i < (chdate.size()); i++) {
				// Date and time are joined back into one timestamp such as "yyyy-MM-dd 14:30:00",
				// so seconds are always zero; a failed parse leaves mydate as the current time.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				SimpleDateFormat altformatter = new SimpleDateFormat(
						"EEEE d MMM yyyy");

				String dateInString = chdate.get(i) + " " + chstarttimes.get(i)
						+ ":00";

				Date mydate = new Date();
				Date todayDate = new Date();
				String formatted = "";

				try {
					mydate = formatter.parse(dateInString);

				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				formatted = altformatter.format(mydate);

				BT_debugger.showIt("this is formatted (2)" + formatted);

				// dateAtBeginningOfDayForDate keeps milliseconds, so the two midnights are
				// compared through toString, which omits milliseconds and so matches any two times
				// on the same local day.
				Date myDateAtMidnight = this.dateAtBeginningOfDayForDate(mydate);
				Date todayAtMidnightDate = this
						.dateAtBeginningOfDayForDate(todayDate);

				String myDateAtMidnightString = myDateAtMidnight.toString();
				String mytodayDateString = todayDate.toString();
				String mytodayAtMidnightDateString = todayAtMidnightDate
						.toString();

				// Grid mode keeps events starting on today's date; agenda mode keeps events
				// starting after the start of today, including ones earlier today that have
				// already begun. Each kept event is appended to all lists in one step so they stay
				// index-aligned.
				if ((myDateAtMidnightString.equals(mytodayAtMidnightDateString) && showGrid)
						|| (mydate.after(todayAtMidnightDate) && !showGrid)) {
					BT_debugger.showIt("the date falls in the right range");
					desc.add(chdesc.get(i));
					title.add(chtitle.get(i));
					timedesc.add(chstarttimes.get(i) + " - "
							+ chendtimes.get(i));
					starttimes.add(chstarttimes.get(i));
					location.add(chlocation.get(i));
					repeats.add(chrepeats.get(i));
					categories.add(chcategories.get(i));

					BT_debugger
							.showIt("about to get the alternate start dates");

					date.add(formatted);
					BT_debugger.showIt("ths is the date list : " + date);

					endtimes.add(chendtimes.get(i));
					alldesc.add(chtitle.get(i) + " Date" + ": "
							+ chdate.get(i) + "  Time: "
							+ chstarttimes.get(i) + " - "
							+ chendtimes.get(i) + " Desc" + ": "
							+ chdesc.get(i));

				}

			}// end of check dates of child events loop

			BT_debugger.showIt("calling create list of events");

			createListOfEvents(listview);

		} // end of the show grid if

		// A day tap rebuilds the lists from the static CR_calendar_Utility lists rather than from
		// childItems, keeping events on that day in grid mode or after now in agenda mode.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				BT_debugger.showIt("test point7");

				if (rLayout.getChildCount() > 0) {
					
					BT_debugger.showIt("removing views from rlayout and listview");
					
					rLayout.removeAllViews();
					
					listview.removeAllViews();

				}

				// The list stays hidden unless the chosen day has events, since only
				// createListOfEvents below makes it visible again.
				listview.setVisibility(View.INVISIBLE);

				desc = new ArrayList<String>();
				date = new ArrayList<String>();
				timedesc = new ArrayList<String>();
				alldesc = new ArrayList<String>();
				starttimes = new ArrayList<String>();
				endtimes = new ArrayList<String>();

				title = new ArrayList<String>();
				location = new ArrayList<String>();
				repeats = new ArrayList<String>();
				categories = new ArrayList<String>();

				((CR_calendar_CalendarAdapter) parent.getAdapter())
						.setSelected(v);
				// The cell's date text is split on "-" and its third part taken as the day of
				// month, with leading zeros stripped before parsing, so "07" becomes 7.
				String selectedGridDate = CR_calendar_CalendarAdapter.dayString
						.get(position);

				String[] separatedTime = selectedGridDate.split("-");

				String gridvalueString = separatedTime[2].replaceFirst("^0*",
						"");

				// Only leading cells can show the previous month's last days and only trailing
				// cells the next month's first days: a cell at position 3 showing 29 moves back a
				// month, one at position 35 showing 2 moves forward.
				int gridvalue = Integer.parseInt(gridvalueString);

				// a tap on a day of the previous or next month switches the month
				if (gridvalue > 10 && (position < 8)) {
					setPreviousMonth();
					refreshCalendar();
				} else if (gridvalue < 7 && (position > 28)) {
					setNextMonth();
					refreshCalendar();
				}

				((CR_calendar_CalendarAdapter) parent.getAdapter())
						.setSelected(v);

				Date mynowDate = new Date();

				// startDates and the other static lists are read by the same index i, so they must
				// be equal in length and aligned per event.
				for (int i = 0; i < CR_calendar_Utility.startDates.size(); i++) {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					String dateInString = CR_calendar_Utility.startDates.get(i);
					Date mydate = new Date();

					try {
						mydate = formatter.parse(dateInString);
						
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// && binds tighter than ||, so this reads as (same day and grid mode) or
					// (after now and agenda mode).
					if (CR_calendar_Utility.startDates.get(i).equals(
							selectedGridDate)
							&& showGrid
							|| (mydate.after(mynowDate) && !showGrid)) {

						desc.add(CR_calendar_Utility.descriptions.get(i));

						title.add(CR_calendar_Utility.nameOfEvent.get(i));
						timedesc.add(CR_calendar_Utility.startTimes.get(i)
								+ " - " + CR_calendar_Utility.endTimes.get(i));

						starttimes.add(CR_calendar_Utility.startTimes.get(i));
						endtimes.add(CR_calendar_Utility.endTimes.get(i));

						alldesc.add(CR_calendar_Utility.nameOfEvent.get(i)
								+ " Date" + ": "
								+ CR_calendar_Utility.startDates.get(i)
								+ "  Time: "
								+ CR_calendar_Utility.startTimes.get(i) + " - "
								+ CR_calendar_Utility.endTimes.get(i)
								+ " Desc" + ": "
								+ CR_calendar_Utility.descriptions.get(i));

						location.add(CR_calendar_Utility.locations.get(i));
						repeats.add(CR_calendar_Utility.repeats.get(i));
						categories.add(CR_calendar_Utility.categories.get(i));
						// The date is written in the "EEEE d MMM yyyy" form that the list's row
						// click handler parses back with Joda-Time.
						date.add(new SimpleDateFormat("EEEE d MMM yyyy").format(mydate));

					}
				}
				// show the list only when the day has events
				if (desc.size() > 0) {
					createListOfEvents(listview);
				}

				desc = null;

			}// end on item click
		});

		thisScreensView.invalidate();
		return thisScreensView;
	}

	@Override
	public void onStart() {
		BT_debugger.showIt(fragmentName + ":onStart");
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
		
		BT_debugger.showIt("in on resume");

		
		// Parsing again on every resume picks up JSONData from the cache or a finished download
		// and rebuilds the agenda list.
		updateAgendaView();

		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// shutdown our worker thread
		if (downloadScreenDataWorker != null) {
			// Clears the worker's running flag; the worker's handler also checks getActivity
			// before touching the screen.
			downloadScreenDataWorker.setThreadRunning(false);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected void setNextMonth() {
		// Hiding the list keeps the previous month's events from showing under the new month.
		listview.setVisibility(View.INVISIBLE);
		// The last month wraps to the first month of the next year, day 1; otherwise the next
		// month of the same year, day 1.
		if (month.get(GregorianCalendar.MONTH) == month
				.getActualMaximum(GregorianCalendar.MONTH)) {
			// Month index 11 becomes month 0 of the next year; every other month moves up by one.
			// Day 1 is always set, so a 31st can never overflow into a shorter month.
			month.set((month.get(GregorianCalendar.YEAR) + 1),
					month.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(month.get(GregorianCalendar.YEAR),
					month.get(GregorianCalendar.MONTH) + 1, 1);
		}
	}

	protected void setPreviousMonth() {
		listview.setVisibility(View.INVISIBLE);
		// Mirror of setNextMonth: month 0 wraps to month 11 of the previous year, others step back
		// by one, always to day 1.
		if (month.get(GregorianCalendar.MONTH) == month
				.getActualMinimum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) - 1),
					month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(month.get(GregorianCalendar.YEAR),
					month.get(GregorianCalendar.MONTH) - 1, 1);
		}

	}

	protected void showToast(String string) {
		Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Order matters: the adapter recomputes its days for the current month before calendarUpdater
	 * marks event days again, and then the title shows the full month name and four-digit year.
	 */
	public void refreshCalendar() {
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater); // generate some calendar items

		thetitle.setText(android.text.format.DateFormat.format("MMMM yyyy",
				month));
	}

	/**
	 * Runs on the main thread through handler.post; it reloads events from childItems into
	 * CR_calendar_Utility, so it must run after parseScreenData for the grid to show new data.
	 */
	public Runnable calendarUpdater = new Runnable() {

		@Override
		public void run() {
			// items is rebuilt to mirror CR_calendar_Utility.startDates one to one, which the
			// adapter uses to mark days with events.
			items.clear();

			DateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
			BT_debugger.showIt("this is the child items array"
					+ childItems);

			// readCalendarEvent refills the static lists in CR_calendar_Utility that the grid
			// click handler reads by shared index.
			event = CR_calendar_Utility.readCalendarEvent(getActivity(), childItems);
			Log.d("=====Event====", event.toString());
			Log.d("=====Date ARRAY====", CR_calendar_Utility.startDates.toString());
			for (int i = 0; i < CR_calendar_Utility.startDates.size(); i++) {
				String date = df.format(itemmonth.getTime());
				itemmonth.add(GregorianCalendar.DATE, 1);
				items.add(CR_calendar_Utility.startDates.get(i).toString());
			}
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Builds a cr_Calendar_listAdapter from the current parallel lists and wires row taps to a
	 * dialog that can open the device calendar's event editor. It reads title, desc, date and the
	 * other lists as they are at call time, so callers fill them first.
	 */
	public void createListOfEvents(ListView v) {

		BT_debugger.showIt("in create list of events");

		cr_Calendar_listAdapter myadapter;

		// the distinct categories of all the screen's events, which pick the category colours
		ArrayList<String> allcategories = new ArrayList<String>();
		for (BT_item item : childItems) allcategories.add(BT_strings.getJsonPropertyValue(item.getJsonObject(), "category", ""));
		// LinkedHashSet drops duplicates but keeps first-seen order, so
		// ["Music","","Sport","Music"] becomes ["Music","","Sport"] and then ["Music","Sport"]
		// once the empty category is removed.
		catsummary = new ArrayList<String>(new java.util.LinkedHashSet<String>(allcategories));
		catsummary.remove("");

		if (v != null)

			myadapter = new cr_Calendar_listAdapter(v.getContext(), title,
					desc, date, starttimes, endtimes, location, repeats,
					categories, catsummary);

		else {

			myadapter = new cr_Calendar_listAdapter(getActivity(), title,
					desc, date, starttimes, endtimes, location, repeats,
					categories, catsummary);
		}

		v.setVisibility(View.VISIBLE);
		v.setAdapter(myadapter);
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				BT_debugger.showIt("on click");
				
				// Each row is a String array; from the reads below, index 0 is the title, 1 the
				// date text, 2 and 3 the "HH:mm" start and end, 4 the description, 5 the location
				// and 6 the rrule.
				String[] myitemarray = (String[]) parent
						.getItemAtPosition(position);

				String s = myitemarray[4];
				final String eventtitle = myitemarray[0];
				final String starttime = myitemarray[2];
				final String endtime = myitemarray[3];
				String mydate = myitemarray[1];

				BT_debugger.showIt("this is the mydate string :" + mydate
						+ ":");

				// Trimmed because surrounding spaces would make parseDateTime fail.
				mydate = mydate.trim();

				// The date text must follow the EEEE d MMM yyyy pattern used to build the date
				// list, read in the same (default) locale, or parseDateTime throws.
				DateTimeFormatter format = DateTimeFormat
						.forPattern("EEEE d MMM yyyy");

				final DateTimeFormatter dct;

				BT_debugger.showIt("got format");

				dct = format.withLocale(Locale.getDefault());

				// Joda's month of year runs from 1 to 12, unlike java.util.Calendar.MONTH; the
				// month name is logged in English whatever the device locale.
				final DateTime instance = dct.parseDateTime(mydate);

				final int month_number = instance.getMonthOfYear();
				final String month_text = instance.monthOfYear().getAsText(
						Locale.ENGLISH);
				final int day_number = instance.getDayOfMonth();
				final int year_number = instance.getYear();

				System.out.println("Month Number: " + month_number);
				System.out.println("Month Text:   " + month_text);
				System.out.println("day number: " + day_number);
				System.out.println("year number:" + year_number);

				final int year = year_number;
				final int month = month_number;
				final int day = day_number;

				// Times are "HH:mm", so characters 0-1 are the hour and 3-4 the minute: "09:30"
				// gives hour 9 and minute 30, and a shorter string throws
				// StringIndexOutOfBoundsException.
				String charhour = starttime.substring(0, 2);
				final int hour = Integer.parseInt(charhour);

				String charminute = starttime.substring(3, 5);
				final int minute = Integer.parseInt(charminute);
				String charendhour = endtime.substring(0, 2);
				final int endhour = Integer.parseInt(charendhour);

				String charendminute = endtime.substring(3, 5);
				final int endminute = Integer.parseInt(charendminute);

				final String mylocation = myitemarray[5];
				final String myrrule = myitemarray[6];

				String description = myitemarray[4];
				// The dialog and the calendar event both show location and description joined by "
				// - ", for example "Hall - Bring shoes".
				final String mydesc = mylocation + " - " + description;
				BT_debugger.showIt("description is : " + description);

				// Only the positive button acts; it sends an edit intent so a calendar app can let
				// the user save the event.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes button clicked

							BT_debugger.showIt("positive button clicked, which is " + which);

							Calendar cal = Calendar.getInstance();
							// A fresh calendar is set field by field; seconds and milliseconds are
							// zeroed so beginTime lands exactly on the minute.
							GregorianCalendar calDate = new GregorianCalendar();

							calDate.set(Calendar.YEAR, year);
							// Joda month 3 (March) becomes Calendar month 2, because Calendar
							// counts months from 0.
							calDate.set(Calendar.MONTH, month - 1);
							calDate.set(Calendar.DAY_OF_MONTH, day);
							calDate.set(Calendar.HOUR_OF_DAY, hour);
							calDate.set(Calendar.MINUTE, minute);
							calDate.set(Calendar.SECOND, 0);
							calDate.set(Calendar.MILLISECOND, 0);

							BT_debugger.showIt("cal date is " + calDate);

							// ACTION_EDIT with the event item MIME type asks a calendar app to
							// open its event editor prefilled from the extras; beginTime and
							// endTime are epoch milliseconds.
							Intent intent = new Intent(Intent.ACTION_EDIT);

							intent.setType("vnd.android.cursor.item/event");
							intent.putExtra("beginTime",
									calDate.getTimeInMillis());

							// The end reuses the start's date and changes only hour and minute, so
							// both times fall on the same day.
							calDate.set(Calendar.HOUR_OF_DAY, endhour);
							calDate.set(Calendar.MINUTE, endminute);

							intent.putExtra("endTime",
									calDate.getTimeInMillis());

							intent.putExtra("allDay", false);
							intent.putExtra("title", eventtitle);
							intent.putExtra("description", mydesc);

							// An empty or single-space rrule or location is left out of the intent
							// rather than sent blank.
							if (!myrrule.equals(" ") && !myrrule.equals("")) {
								intent.putExtra("rrule", myrrule);
							}

							if (!mylocation.equals(" ")
									&& !mylocation.equals("")) {
								intent.putExtra("eventLocation", mylocation);
							}

							startActivity(intent);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// No button clicked
							break;
						}
					}
				};

				final TextView message = new TextView(getActivity());
				message.setPadding(15, 15, 15, 15);

				final SpannableString s1 = new SpannableString(mydesc);
				// Linkify turns web addresses, e-mail addresses, phone numbers and map addresses
				// in the text into links, and LinkMovementMethod makes them tappable inside the
				// dialog.
				Linkify.addLinks(s1, Linkify.ALL);
				message.setText(s1);
				message.setMovementMethod(LinkMovementMethod.getInstance());

				AlertDialog.Builder adb = new AlertDialog.Builder(
						getActivity());
				adb.setTitle(eventtitle);
				adb.setView(message);
				// Not cancelable, so the dialog closes only through one of its two buttons.
				adb.setCancelable(false);
				adb.setPositiveButton("Add to calendar", dialogClickListener);
				adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        
			        		public void onClick(DialogInterface dialog, int id) {
			        			dialog.cancel();
			        			}
						        
						    });
				adb.create().show();

			}
		});

	}

	/**
	 * Fills childItems from theJSONString, or from the screen's childItems array when the string
	 * is empty, sorts them by start_date and then always calls refreshCalendar. Any exception,
	 * such as malformed JSON, is logged and swallowed; childItems keeps whatever was added before
	 * it, and didLoadData is not set.
	 */
	public void parseScreenData(String theJSONString) {

		BT_debugger.showIt(fragmentName + ":parseScreenData " + theJSONString);

		try {

			childItems.clear();
			JSONArray items = null;
			if (theJSONString.length() < 1) {

				BT_debugger
						.showIt("jsonstring length empty so need to get child items");

				if (screenData.getJsonObject().has("childItems")) {
					items = screenData.getJsonObject().getJSONArray(
							"childItems");
				}
			} else {
				// The text must be a JSON array of event objects at the top level; an object
				// wrapping the array throws here and ends up in the catch below.
				JSONArray jObj = new JSONArray(theJSONString);
				items = jObj;
			}

			JSONObject tmpJson;
			BT_item tmpItem;
			if (items != null) {

				for (int i = 0; i < items.length(); i++) {

					tmpJson = items.getJSONObject(i);
					tmpItem = new BT_item();

					// itemId and itemType are copied only when present; the whole object is kept
					// so later code reads every other field from it.
					if ((tmpJson.has("itemId"))) {
						tmpItem.setItemId(tmpJson.getString("itemId"));
					}
					if ((tmpJson.has("itemType"))) {
						tmpItem.setItemType(tmpJson.getString("itemType"));
					}

					tmpItem.setJsonObject(tmpJson);
					childItems.add(tmpItem);

				}
				BT_item[] mStrings = childItems.toArray(new BT_item[childItems
						.size()]);

				// start_date values are compared as strings, which matches numeric order only when
				// all have the same digit count: "900" sorts after "1000". Events with equal
				// start_date keep their relative order, as Arrays.sort on objects is stable.
				Arrays.sort(mStrings, new Comparator<BT_item>() {
					@Override
					public int compare(BT_item entry1, BT_item entry2) {
						String time1 = BT_strings.getJsonPropertyValue(
								entry1.getJsonObject(), "start_date", "0");
						String time2 = BT_strings.getJsonPropertyValue(
								entry2.getJsonObject(), "start_date", "0");
						return time1.compareTo(time2);
					}
				});

				childItems.clear();
				for (BT_item s : mStrings) {

					System.out.println(BT_strings.getJsonPropertyValue(
							s.getJsonObject(), "start_date", "0"));
					childItems.add(s);
				}

				// Marks the data as loaded so onCreateView does not load again on this instance.
				didLoadData = true;

			} else {
				BT_debugger.showIt(fragmentName
						+ ":parseScreenData NO CHILD ITEMS?");
			}
		} catch (Exception e) {
			BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION "
					+ e.toString());
		}
		BT_debugger.showIt("end parse screen data");
		// Runs even after a failure, so the grid is rebuilt from whatever childItems now hold,
		// possibly nothing.
		this.refreshCalendar();
	}

	/**
	 * Starts a fresh download through DownloadScreenDataWorker, which stores the result in
	 * JSONData and reports back through downloadScreenDataHandler; without an eventPath it only
	 * hides the progress indicator again.
	 */
	public void refreshScreenData() {
		BT_debugger.showIt(fragmentName + ":refreshScreenData");

		showProgress(null, null);

		if (eventPath.length() > 1) {

			BT_debugger.showIt("in refresh screen data, saveasfilename is "
					+ saveAsFileName);

			downloadScreenDataWorker = new DownloadScreenDataWorker();
			downloadScreenDataWorker.setDownloadURL(eventPath);
			downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
			downloadScreenDataWorker.setThreadRunning(true);
			downloadScreenDataWorker.start();

		} else {
			BT_debugger
					.showIt(fragmentName
							+ ":refreshScreenData NO DATA URL for this screen? Not downloading.");
			hideProgress();
		}
	}

	// screen refresh stuff
	// ****************************************************************

	Handler downloadScreenDataHandler = new Handler() {
		// The no-argument Handler is bound to the looper of the thread that constructs the
		// fragment, so the worker's message is handled there rather than on the worker thread.
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return; // the screen was closed while its data loaded
			// Empty JSONData means the worker got no text and an error alert is shown; otherwise
			// updateAgendaView parses it and rebuilds the lists.
			if (JSONData.length() < 1) {

				// there was an error

				hideProgress();
				showAlert(getString(R.string.errorTitle),
						getString(R.string.errorDownloadingData));

			} else {

				// got the data, now parse it

				hideProgress();
				BT_debugger
						.showIt("in download screen data handler, about to refresh the view");
				updateAgendaView();

			}
		} // end handleMessage()
	};

	/**
	 * One worker is referenced at a time; each refresh replaces it, and onStop uses it to clear
	 * the running flag.
	 */
	private DownloadScreenDataWorker downloadScreenDataWorker;

	/**
	 * Background thread that downloads eventPath, stores the text in the fragment's JSONData and
	 * then messages downloadScreenDataHandler; it never parses, leaving that to the handler's
	 * thread.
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

		// ----------------------------------------------------------------------------------------------------
		// ----------------------------------------------------------------------------------------------------
		public void run() {

			// set global variable for other code to get current screen data
			community2go_appDelegate.rootApp
					.setCurrentScreenData(screenData);

			// merge any variables in our download URL
			String useURL = BT_strings
					.mergeBTVariablesInString(eventPath);

			BT_debugger.showIt(fragmentName + ": downloading screen data from "
					+ useURL);

			// get our JSON data from URL

			BT_downloader objDownloader = new BT_downloader(useURL);
			objDownloader.setSaveAsFileName(saveAsFileName);
			JSONData = objDownloader.downloadTextData();

			BT_debugger.showIt("finished download text data");

			setThreadRunning(false);
			// The message carries no data; the handler reads JSONData, which was written just
			// before it is sent.
			downloadScreenDataHandler
					.sendMessage(downloadScreenDataHandler.obtainMessage());

		}
	}// end of download screen data worker class

	/**
	 * Returns the same day at 00:00:00 in the default time zone; milliseconds stay as they were,
	 * so 14:30:15.250 becomes 00:00:00.250.
	 */
	public Date dateAtBeginningOfDayForDate(Date inputDate) {
		// Use the user's current calendar and time zone
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(inputDate);
		// Set time fields to zero
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		// Put it back in the Date object
		Date beginningOfDay = calendar.getTime();
		return beginningOfDay;
	}

	/**
	 * Copies the array's elements in order into a new ArrayList sized to the array; a null array
	 * throws NullPointerException.
	 */
	static <T> List<T> arrayToList(final T[] array) {
		final List<T> list = new ArrayList<T>(array.length);

		for (final T s : array) {
			list.add(s);
		}
		return list;
	}

	/**
	 * Converts epoch seconds to milliseconds, so 3600 becomes 3,600,000, and formats the local
	 * calendar date; the agenda filters join its output with getTimeOfDay's to rebuild a
	 * timestamp.
	 */
	public static String getDate(long seconds) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(seconds * 1000);
		return formatter.format(calendar.getTime());
	}

	/**
	 * Formats the local time of day as 24-hour "HH:mm"; with a UTC default zone, 90061 seconds
	 * (one day, one hour, one minute, one second) gives "01:01", the seconds being dropped.
	 */
	public static String getTimeOfDay(long seconds) {
		SimpleDateFormat myformatter = new SimpleDateFormat("HH:mm");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(seconds * 1000);
		return myformatter.format(calendar.getTime());
	}

	/**
	 * Same seconds-to-milliseconds conversion as getDate, returning the Date itself.
	 */
	public static Date getDateDate(long seconds) {
		Date date = new Date(seconds * 1000);
		return date;
	}
	
	
	 /**
	  * Parses JSONData into childItems again and rebuilds the same filtered parallel lists as
	  * onCreateView. Only in agenda mode does it redraw the title and the event list; in grid mode
	  * the rebuilt lists are not displayed here.
	  */
	 void updateAgendaView(){
		 
		 BT_debugger.showIt("in update agenda view, about to parse screen data ");

		 // parseScreenData ends with refreshCalendar, so each call here also rebuilds the grid.
		 parseScreenData(JSONData);
		 
		 
			// get the main array used in the agenda view
		 	
			title = new ArrayList<String>();
			desc = new ArrayList<String>();
			date = new ArrayList<String>();
			timedesc = new ArrayList<String>();
			alldesc = new ArrayList<String>();
			starttimes = new ArrayList<String>();
			endtimes = new ArrayList<String>();
			location = new ArrayList<String>();
			repeats = new ArrayList<String>();
			categories = new ArrayList<String>();

			// these are arrays (temporary) for the child elements

			ArrayList<String> chtitle = new ArrayList<String>();
			ArrayList<String> chdesc = new ArrayList<String>();
			ArrayList<String> chdate = new ArrayList<String>();
			ArrayList<String> chstarttimes = new ArrayList<String>();
			ArrayList<String> chendtimes = new ArrayList<String>();
			ArrayList<String> chlocation = new ArrayList<String>();
			ArrayList<String> chrepeats = new ArrayList<String>();
			ArrayList<String> chcategories = new ArrayList<String>();

			// Same extraction as in onCreateView: one entry per event in each temporary list, with
			// times taken from epoch-second fields.
			String[] eventTitles = new String[childItems.size()];
			
			for (int i = 0; i < eventTitles.length; i++) {

				BT_item tmpItem = childItems.get(i);

				chtitle.add(BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "event_title", ""));
				chdate.add(getDate(Long.parseLong(BT_strings
						.getJsonPropertyValue(tmpItem.getJsonObject(),
								"start_date", "0"))));
				chdesc.add(BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "description", ""));

				chstarttimes.add(getTimeOfDay(Long.parseLong(BT_strings
						.getJsonPropertyValue(tmpItem.getJsonObject(),
								"start_date", "0"))));

				if (!"0".equals(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),
						"end_date", "0"))) {
					chendtimes.add(getTimeOfDay(Long.parseLong(BT_strings
							.getJsonPropertyValue(tmpItem.getJsonObject(),
									"end_date", "0"))));
				} else {
					chendtimes.add(getTimeOfDay(Long.parseLong(BT_strings
							.getJsonPropertyValue(tmpItem.getJsonObject(),
									"start_date", "0"))));
				}

				chlocation.add(BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "location", ""));
				chrepeats.add(BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "rrule", ""));
				chcategories.add(BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "category", ""));

				eventTitles[i] = BT_strings.getJsonPropertyValue(
						tmpItem.getJsonObject(), "event_title", "");

			}

			BT_debugger.showIt("date.size = " + chdate.size());

			// keep today's events (grid) or upcoming events (agenda)
			for (int i = 0; i < (chdate.size()); i++) {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				SimpleDateFormat altformatter = new SimpleDateFormat(
						"EEEE d MMM yyyy");

				// As in onCreateView, a failed parse leaves mydate as now, so such an event counts
				// as today in grid mode and as upcoming in agenda mode.
				String dateInString = chdate.get(i) + " " + chstarttimes.get(i)
						+ ":00";

				Date mydate = new Date();
				Date todayDate = new Date();
				String formatted = "";

				try {
					mydate = formatter.parse(dateInString);

				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				formatted = altformatter.format(mydate);

				BT_debugger.showIt("this is formatted (2)" + formatted);

				Date myDateAtMidnight = this.dateAtBeginningOfDayForDate(mydate);
				Date todayAtMidnightDate = this
						.dateAtBeginningOfDayForDate(todayDate);

				String myDateAtMidnightString = myDateAtMidnight.toString();
				String mytodayDateString = todayDate.toString();
				String mytodayAtMidnightDateString = todayAtMidnightDate
						.toString();

				if ((myDateAtMidnightString.equals(mytodayAtMidnightDateString) && showGrid)
						|| (mydate.after(todayAtMidnightDate) && !showGrid)) {
					BT_debugger.showIt("the date falls in the right range");
					desc.add(chdesc.get(i));
					title.add(chtitle.get(i));
					timedesc.add(chstarttimes.get(i) + " - "
							+ chendtimes.get(i));
					starttimes.add(chstarttimes.get(i));
					endtimes.add(chendtimes.get(i));
					location.add(chlocation.get(i));
					repeats.add(chrepeats.get(i));
					categories.add(chcategories.get(i));

					date.add(formatted);
					BT_debugger.showIt("ths is the date list (2) : " + date);

					alldesc.add(chtitle.get(i) + " Date" + ": "
							+ chdate.get(i) + "  Time: "
							+ chstarttimes.get(i) + " - "
							+ chendtimes.get(i) + " Desc" + ": "
							+ chdesc.get(i));

				}

			}// end of check dates of child events loop
	   
			// The title and margins from onCreateView are applied again because this also runs
			// after a download finishes.
			if (showGrid == false) {
				// change the title
				thetitle.setText("Upcoming Events");

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				params.setMargins(10, 10, 10, 10);
				thetitle.setLayoutParams(params);

				createListOfEvents(listview);
			}
	 }

	/**
	 * AsyncTask that downloads eventPath on a background thread while a non-cancelable progress
	 * dialog is shown, stores the text in JSONData and then, on the main thread, calls
	 * updateAgendaView to parse and show it.
	 */
	public class download_file extends AsyncTask<String, Void, String> {

		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(CR_calendar.this.getActivity());
			mProgressDialog.setMessage("Getting Events..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", "progress update");
			mProgressDialog.setMessage("Extracting " + progress[1] + "...");
			mProgressDialog.setProgress(100 * Integer.valueOf(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			// The refresh happens only while the dialog is still showing; otherwise the downloaded
			// JSONData waits for the next onResume.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				updateAgendaView();
			}

		}

		@Override
		protected String doInBackground(String... params) {

			try {
				// Uses eventPath as it stands, without the variable merging that the refresh
				// worker applies.
				URL url = new URL(eventPath);
				BT_debugger.showIt("this is the url to download from : " + url);
				final int BUFFER_SIZE = 1024 * 8;

				BufferedReader in = new BufferedReader(new InputStreamReader(
						url.openStream()), BUFFER_SIZE);
				StringBuilder total = new StringBuilder();

				String str;

				// Lines are joined without separators; the JSON parser does not need the line
				// breaks.
				while ((str = in.readLine()) != null) {

					total.append(str);

				}

				in.close();

				JSONData = total.toString();
				BT_debugger.showIt("this is the jsondata: " + JSONData);

			} catch (Exception e) {

				// Any failure, such as a bad URL or a network error, leaves JSONData empty, so
				// updateAgendaView then falls back to the screen's own childItems.
				JSONData = "";

				BT_debugger.showIt(":downloadTextData from URL EXCEPTION: "
						+ e.toString() + " URL: " + eventPath);
			}

			// The result is unused; the data travels through the JSONData field instead.
			return null;

		}
	}


	// The refresh menu item downloads the events from eventPath again.
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The refresh item, with id 1, is offered only when the screen has a download path;
		// onOptionsItemSelected matches that id.
		if (eventPath.length() > 1) {
			MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.refreshScreenData));
			menuItem.setIcon(BT_fileManager.getDrawableByName("bt_refresh.png"));
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 1 is the refresh item added in onCreateOptionsMenu; any other item goes to the
		// superclass.
		if (item.getItemId() == 1) {
			refreshScreenData();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
