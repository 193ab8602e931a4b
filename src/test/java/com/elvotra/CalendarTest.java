/*
 * Opens the month and agenda calendar screens from the home rows and checks the marked days, the
 * events listed for a day, the category key with its colours, the event dialog's calendar intent,
 * and how event downloads fall back and refresh. The tests read
 * CR_calendar_CalendarAdapter.dayString, the grid's days in yyyy-MM-dd form, to find cells by
 * date. They wait with AppRun.until because the screens fill in after loading.
 */
package com.elvotra;

import static com.elvotra.CommunityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/** The month calendar with its key, the agenda calendar, event taps and the event downloads. */
public class CalendarTest extends AppTest {
	/**
	 * Today in the same yyyy-MM-dd form as dayString, computed once when the class loads.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

	private static Activity open(String title) throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, title);
		return host;
	}

	private static void tapDay(Activity host, String day) throws Exception {
		GridView grid = host.findViewById(R.id.gridview);
		// A day's index in dayString is its grid position. Using it with getChildAt assumes the
		// grid shows its cells from the first, and the day must be present, or indexOf gives -1.
		int position = CR_calendar_CalendarAdapter.dayString.indexOf(day);
		grid.performItemClick(grid.getChildAt(position), position, position);
		AppRun.settle();
	}

	@Test
	public void monthGridMarksEventDaysMovesByMonthAndListsATappedDay() throws Exception {
		Activity host = open("Events");
		String title = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date());
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains(title)));
		GridView grid = host.findViewById(R.id.gridview);
		int today = CR_calendar_CalendarAdapter.dayString.indexOf(TODAY);
		assertTrue(AppRun.until(() -> grid.getChildAt(today).findViewById(R.id.mark).getVisibility() == View.VISIBLE));
		// The grid holds whole weeks: (size + 6) / 7 rounds up, so 35 days give 35 back, while 33
		// days would give 35 and fail.
		assertEquals(7 * ((CR_calendar_CalendarAdapter.dayString.size() + 6) / 7), CR_calendar_CalendarAdapter.dayString.size());

		tapDay(host, TODAY);
		List<String> texts = AppRun.texts(host);
		assertTrue(texts.contains("9:00am - Farmers' market"));
		assertTrue(texts.contains("12:30pm - Swan count"));
		assertFalse(texts.contains("7:00pm - Council meeting"));

		EW_calendar calendar = (EW_calendar) host.getFragmentManager().findFragmentById(R.id.fragmentBox);
		// Day 31 makes Next move into a month without a 31st; the test expects February 2027, not
		// a skip to March.
		calendar.month.set(2027, Calendar.JANUARY, 31);
		calendar.refreshCalendar();
		AppRun.tap(host, "Next");
		assertTrue(AppRun.texts(host).contains("February 2027"));
		AppRun.tap(host, "Prev");
		AppRun.tap(host, "Prev");
		assertTrue(AppRun.texts(host).contains("December 2026"));
		// That December starts on a Tuesday, so the grid opens on the Sunday two days before the
		// first.
		assertEquals("2026-11-29", CR_calendar_CalendarAdapter.dayString.get(0));
	}

	@Test
	public void keyListsTheCategoriesAndRowsShowThemInTheirColours() throws Exception {
		Activity host = open("Events");
		GridView key = host.findViewById(R.id.keygrid);
		// The key fills in after loading, with the categories in this order.
		assertTrue(AppRun.until(() -> key.getAdapter().getCount() == 3));
		assertEquals("Nature", key.getAdapter().getItem(0));
		assertEquals("Markets", key.getAdapter().getItem(1));
		assertEquals("Council", key.getAdapter().getItem(2));
		// Category colours come from this array by key position: Council, third in the key, gets
		// rainbow[2], and Markets gets rainbow[1] below.
		int[] rainbow = host.getResources().getIntArray(R.array.rainbow);

		GregorianCalendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime());
		// Tomorrow may fall outside the shown grid, for example at the end of a month, and then
		// the next month is shown first.
		if (!CR_calendar_CalendarAdapter.dayString.contains(day)) AppRun.tap(host, "Next");
		tapDay(host, day);
		ListView list = host.findViewById(R.id.listview);
		TextView category = list.getChildAt(0).findViewById(R.id.category);
		assertEquals("Council", category.getText().toString());
		assertEquals(rainbow[2], ((ColorDrawable) category.getBackground()).getColor());
	}

	@Test
	public void agendaListsUpcomingEventsByDayAndTheirDialogAddsToTheCalendar() throws Exception {
		Activity host = open("Diary");
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains("9:00am - Farmers' market")));
		List<String> texts = AppRun.texts(host);
		assertEquals("Upcoming Events", texts.get(0));
		// The first date heading, here today's, comes right after the header, in the default
		// locale's long form.
		assertEquals(new SimpleDateFormat("EEEE d MMM yyyy").format(new Date()), texts.get(1));
		assertTrue(texts.contains("All day - Craft fair"));
		assertFalse(texts.contains("10:00am - Spring clean"));
		assertEquals(View.GONE, ((ListView) host.findViewById(R.id.listview)).getChildAt(1).findViewById(R.id.separator).getVisibility());
		TextView market = ((ListView) host.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.category);
		assertEquals(host.getResources().getIntArray(R.array.rainbow)[1], ((ColorDrawable) market.getBackground()).getColor());

		AppRun.tap(host, "12:30pm - Swan count");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppRun.texts(host).contains("Old bridge - Help count the swans, see http://127.0.0.1:8737/news/10"));
		// The positive button starts an ACTION_EDIT intent, which is read here from the shadow and
		// not followed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		Intent editor = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, editor.getAction());
		assertEquals("Swan count", editor.getStringExtra("title"));
		assertEquals("Old bridge", editor.getStringExtra("eventLocation"));
		// Ninety minutes is 5,400,000 ms between the begin and end extras.
		assertEquals(90 * 60 * 1000L, editor.getLongExtra("endTime", 0) - editor.getLongExtra("beginTime", 0));
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(editor.getLongExtra("beginTime", 0));
		// Checked in the default time zone, where the event starts at 12:30.
		assertEquals(12, begin.get(Calendar.HOUR_OF_DAY));
		assertEquals(TODAY, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(begin.getTime()));
	}

	@Test
	public void eventsFallBackToTheConfigAndTheRefreshReplacesThem() throws Exception {
		// The events URL here is expected to fail, so the diary must show the events from the
		// config instead.
		AppRun.cacheConfig(screen("diary", "eventPath", "http://127.0.0.1:9/calendar/events"));
		Activity host = open("Diary");
		assertTrue(AppRun.until(() -> AppRun.texts(host).stream().anyMatch(t -> t.endsWith(" - Valley show"))));
		AppRun.back(host);
		AppRun.settle();

		AppRun.cacheConfig(screen("diary", "eventPath", "http://127.0.0.1:8737/calendar/events"));
		Activity again = open("Diary");
		assertTrue(AppRun.until(() -> AppRun.texts(again).contains("9:00am - Farmers' market")));
		// The served file replaces the server's events answer, so Refresh shows only this event.
		AppRun.serve("events.json", "[{\"event_title\": \"Late market\", \"day\": 1, \"start\": \"18:00\", \"end\": \"20:00\", \"description\": \"\", \"location\": \"\", \"rrule\": \"\", \"category\": \"\"}]");
		AppRun.menu(again, 1, "Refresh");
		assertTrue(AppRun.until(() -> AppRun.texts(again).contains("6:00pm - Late market")));
		assertFalse(AppRun.texts(again).contains("9:00am - Farmers' market"));

		// An empty answer makes the refresh fail: the error text shows and the earlier events
		// stay.
		AppRun.serve("events.json", "");
		AppRun.menu(again, 1, "Refresh");
		assertTrue(AppRun.until(() -> AppRun.texts(again).contains(again.getString(R.string.errorDownloadingData))));
		assertTrue(AppRun.texts(again).contains("6:00pm - Late market"));
	}
}
