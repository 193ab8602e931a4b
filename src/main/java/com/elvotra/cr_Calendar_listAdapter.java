/*
 * Feeds a list view of calendar events held in parallel string lists, where one index picks the
 * same event's title, description, date, start time, end time, location, repeat rule and category.
 * The constructor gives each entry of the category summary list a colour from the rainbow resource
 * array, keyed by its index. getView fills a recycled or newly inflated row, shows a date header
 * only where the date differs from the previous row's, turns the start time into a 12-hour label
 * and tints the category label with that category's colour.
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class cr_Calendar_listAdapter extends BaseAdapter {

	
    private LayoutInflater mInflater = null;
    private Context context;
    HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
    //array for the following list details for each event
    private List<String> eventList;
    private List<String> dateList;
    private List<String> timeList;
    private List<String> endtimeList;
    private List<String> titleList;
    private List<String> locationlist;
    private List<String> repeatslist;
    private List<String> categoriesList;
    private List<String> catsummaryList;
    private List<Integer> coloursList;
    /**
     * Holder for the row being filled; each getView call reassigns it, so it is only meaningful
     * during that call.
     */
    private ViewHolder mHolder = null;
	
	
	public cr_Calendar_listAdapter(Context context)
	{
		this.context = context;
		BT_debugger.showIt("this is the context : "+context);
	}
	
	/**
	 * The lists are kept by reference, not copied, and each must have at least as many entries as
	 * the description list, because getCount uses that list's size and getView and getItem read
	 * every list at the same position.
	 */
	public cr_Calendar_listAdapter(Context context, List<String> title, List<String> desc, List<String> date, List<String> starttimes, List<String> endtimes, List<String> locations, List<String> repeats, List<String> categories, List<String> catsummary)
	{
		Context mContext = context;
		this.eventList = desc;
		this.dateList = date;
		this.timeList = starttimes;
		this.endtimeList = endtimes;
		this.titleList = title;
		this.locationlist = locations;
		this.repeatslist = repeats;
		this.categoriesList = categories;
		this.catsummaryList = catsummary;
		this.coloursList = new ArrayList<Integer>();
		//populate the list of color values from the rainbow array in the colors file
		int[] rainbow;
		rainbow = context.getResources().getIntArray(R.array.rainbow);
		int mycol;
		if(catsummaryList != null)
		{
			for(int i=0;i<catsummaryList.size();i++)
			{
				// the rainbow array only contains a certain number of colours, so past its end the index wraps round to the beginning
				if(i<rainbow.length)
				{
					mycol = rainbow[i];
				}else
				{
					// Wraps past the end of the palette; with 7 colours, summary index 9 gets
					// rainbow[2], so categories 2 and 9 share a colour.
					mycol = rainbow[i % rainbow.length];
				}
				coloursList.add(mycol);
			}
		}
		// The inflater comes from the passed context and is needed by getView whenever no row view
		// can be recycled.
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

	
	@Override
	public int getCount() {
		return this.eventList.size();
	}

	@Override
	public Object getItem(int position) {
		// The eight fields come back in a fixed order (title, date, start, end, description,
		// location, repeats, category), and callers must index the array by that order.
		String[] itemarray = {titleList.get(position), dateList.get(position), timeList.get(position), endtimeList.get(position), eventList.get(position), locationlist.get(position), repeatslist.get(position), categoriesList.get(position)};
		return itemarray;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
            // inflate the layout
			mHolder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.calenda_list_row, null);
		// Storing the holder as the view's tag lets a recycled view give back its holder without
		// another lookup.
		convertView.setTag(mHolder);
            
		} else {
			// recycle the already inflated view 
			mHolder = (ViewHolder) convertView.getTag();
         }   
		
		boolean newdate = false;
		
		// The first row always gets a header; later rows get one only when newDate finds their
		// date differs from the row above.
		if(position == 0)
		{
			newdate = true;
			
		}else{
			newdate = newDate(dateList.get(position), dateList.get(position-1));
		}
		
		mHolder.separatorView =
                (TextView) convertView.findViewById(R.id.separator);
		if(newdate)
		{
			 try
				{
				 	
				 	mHolder.separatorView.setText(dateList.get(position));	
				 	
				}catch(Exception e)
				{
					BT_debugger.showIt("separator view set text exception");
				}

			 //set visibility
			 mHolder.separatorView.setVisibility(View.VISIBLE);			 	
		}else
		{
			 mHolder.separatorView.setVisibility(View.GONE);
					
		}	
		
		
		
		mHolder.titleTextView =
                (TextView) convertView.findViewById(R.id.title);
		String timestring = timeList.get(position);

		// A start of exactly "00:00" is shown as an all-day event instead of a time.
		if(timeList.get(position).equals("00:00"))
		{
			timestring = "All day";
		}else
		{
			
			// 24-hour parse, then reformat lowercased, for example "13:05" becomes "1:05pm". On a
			// parse failure the raw time string is shown.
			DateFormat format24 = new SimpleDateFormat("HH:mm"); 
			try 
			{
				Date time = format24.parse(timestring);
				DateFormat format12 = new SimpleDateFormat("h:mma");
				timestring = format12.format(time).toLowerCase(); // "12:18am"
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}

		}
		

		mHolder.titleTextView.setText(timestring+" - "+titleList.get(position));
		
		mHolder.descriptionTextView =
                (TextView) convertView.findViewById(R.id.subtitle);
		String description = "";
		if(!locationlist.get(position).equals(""))
		{
			description = "At: "+locationlist.get(position);
			// The joining dash is skipped when the description is a single space; location "Hall"
			// with description "Meeting" gives "At: Hall - Meeting".
			if(!eventList.get(position).equals(" "))
			{
				description = description+" - ";
			}
		}
		
		
		description = description+eventList.get(position);

		
		
		mHolder.descriptionTextView.setText(description);
		
		mHolder.categoryView = (TextView) convertView.findViewById(R.id.category);
		BT_debugger.showIt("this is the size of the categories list array "+categoriesList.size());
		// The label is coloured only when the event names a category and the summary lists more
		// than one; the colour is found through the category's index in the summary list, which
		// lines up with coloursList as built in the constructor.
		if(!categoriesList.get(position).equals("") && catsummaryList.size()>1)
		{
			BT_debugger.showIt("this is the category from the list: "+categoriesList.get(position));
			BT_debugger.showIt("this is the size of the catsummarylist: "+catsummaryList.size());

			mHolder.categoryView.setText(categoriesList.get(position));

			String mycat = categoriesList.get(position);
			int pos = catsummaryList.indexOf(mycat);
			int mycolour = coloursList.get(pos);
			
			mHolder.categoryView.setBackgroundColor(mycolour);
			
		}else
		{
			BT_debugger.showIt("category name for this event is blank");
			mHolder.categoryView.setText("");
			// Clearing text and colour here matters because a recycled row may still hold a
			// previous event's category.
			mHolder.categoryView.setBackgroundColor(Color.TRANSPARENT);
		}
		

		return convertView;
	}
	
	/**
	 * Parses both strings with a full weekday name, day number, short month name and four-digit
	 * year, then reports whether they name different instants.
	 */
	public boolean newDate(String date1, String date2)
	{
		String pattern = "EEEE d MMM yyyy";
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		Date one = null;
		try {
			one = dateFormat.parse(date1);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date two = null;
		try {
			two = dateFormat.parse(date2);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// True when either date comes before the other, so only equal dates return false.
		return one.compareTo(two)<0 || two.compareTo(one)<0 ;
		
	}
	
	public int getCategoryCount()
	{
		// Equals the number of colours built in the constructor.
		return this.catsummaryList.size();
	}
	
	
	
	private final class ViewHolder {
        TextView separatorView;
		    TextView titleTextView;
		    TextView descriptionTextView;
		    TextView categoryView;
	}

}
