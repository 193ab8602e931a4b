/*
 * refreshDays fills a static list of date strings for the month, and getView turns each string
 * into one cell. Because the list is static, every adapter shares it, and it holds whichever month
 * was refreshed last. setItems and setCategories supply parallel lists of event dates and
 * categories, which getView looks up by date. setSelected highlights one cell, and getView clears
 * the background of any recycled cell that isn't the selected one.
 */
package com.elvotra;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The cells of a month grid, seven to a row from the first day of the week, with the days of the
 * months around it; days with events are marked in the colour of their category.
 */
public class CR_calendar_CalendarAdapter extends BaseAdapter {
	/** One "yyyy-MM-dd" string for each cell of the grid. */
	public static List<String> dayString = new ArrayList<String>();
	private final Context context;
	private final GregorianCalendar month;
	private ArrayList<String> items = new ArrayList<String>();
	private ArrayList<String> categories = new ArrayList<String>();
	private View selectedView = null;

	public CR_calendar_CalendarAdapter(Context context, GregorianCalendar month) {
		this.context = context;
		this.month = month;
		refreshDays();
	}

	public void refreshDays() {
		dayString.clear();
		GregorianCalendar day = (GregorianCalendar) month.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		// Counts the blank days before the 1st: if the 1st is a Wednesday (4) and the week starts
		// on Sunday (1), (4 - 1 + 7) % 7 = 3 leading cells come from the previous month.
		int leading = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
		// Rounds up to whole weeks: 3 leading cells plus 31 days gives (3 + 31 + 6) / 7 * 7 = 35
		// cells, so the grid ends with days of the next month.
		int cells = (leading + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7 * 7;
		day.add(Calendar.DAY_OF_MONTH, -leading);
		// Locale.US keeps ASCII digits in the fixed positions that getView parses with substring.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		for (int i = 0; i < cells; i++) {
			dayString.add(format.format(day.getTime()));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	public void setCategories(ArrayList<String> categories) {
		this.categories = categories;
	}

	public void setSelected(View view) {
		if (selectedView != null) selectedView.setBackgroundColor(Color.TRANSPARENT);
		selectedView = view;
		view.setBackgroundColor(0xffbbdefb);
	}

	public int getCount() {
		return dayString.size();
	}

	public Object getItem(int position) {
		return dayString.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false);
		String date = dayString.get(position);
		TextView dayView = (TextView) cell.findViewById(R.id.date);
		// Characters from index 8 on are the day, parsed to drop the leading zero, so a string
		// ending in "-05" shows 5.
		dayView.setText(String.valueOf(Integer.parseInt(date.substring(8))));
		// Characters 5 to 7 are the month, and Calendar.MONTH is zero-based, hence the + 1; days
		// from the neighbouring months get the grey colour.
		boolean thisMonth = Integer.parseInt(date.substring(5, 7)) == month.get(Calendar.MONTH) + 1;
		dayView.setTextColor(thisMonth ? 0xff212121 : 0xff9e9e9e);
		// A recycled cell may still carry the highlight from another position, so it is cleared
		// unless this is the selected view.
		if (cell != selectedView) cell.setBackgroundColor(Color.TRANSPARENT);
		TextView mark = (TextView) cell.findViewById(R.id.mark);
		// indexOf finds only the first event on this date, so a date with several events shows
		// that one's category.
		int event = items.indexOf(date);
		mark.setVisibility(event < 0 ? View.INVISIBLE : View.VISIBLE);
		if (event >= 0) {
			// A categories list shorter than items gives an empty category, which gets the fixed
			// grey mark background.
			String category = event < categories.size() ? categories.get(event) : "";
			ArrayList<String> distinct = new ArrayList<String>();
			for (String each : categories) if (each.length() > 0 && !distinct.contains(each)) distinct.add(each);
			int[] rainbow = context.getResources().getIntArray(R.array.rainbow);
			mark.setText(category);
			// The colour follows the category's first-seen position among the distinct non-empty
			// categories and wraps around the rainbow array: with 7 colours, the 9th distinct
			// category takes index 8 % 7 = 1.
			mark.setBackgroundColor(category.length() > 0 ? rainbow[distinct.indexOf(category) % rainbow.length] : 0xff616161);
		}
		return cell;
	}
}
