/*
 * Reads the JSON of each item into the static lists, converting the epoch-second start_date and
 * end_date into a date, an alternate date and an hour-minute string. Every converter multiplies
 * seconds by 1000 and formats in the default time zone. Callers read the lists after
 * readCalendarEvent returns.
 */
package com.elvotra;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * These are parallel static lists: index i in each list describes the same event. They are shared
 * by every caller, and each readCalendarEvent call clears and refills all of them.
 */
public class CR_calendar_Utility {

    public  static ArrayList<String> nameOfEvent = new ArrayList<String>();
    public  static ArrayList<String> startDates = new ArrayList<String>();
    public  static ArrayList<String> endDates = new ArrayList<String>();
    public  static ArrayList<String> descriptions = new ArrayList<String>();
    public  static ArrayList<String> startTimes = new ArrayList<String>();
    public  static ArrayList<String> endTimes = new ArrayList<String>();
    public  static ArrayList<String> altstartDates = new ArrayList<String>();
    public  static ArrayList<String> locations = new ArrayList<String>();
    public  static ArrayList<String> repeats = new ArrayList<String>();
    public  static ArrayList<String> categories = new ArrayList<String>();
    public  static ArrayList<String> catsummary = new ArrayList<String>();

    /**
     * This returns the static nameOfEvent list itself, not a copy, so the next call empties and
     * refills it. start_date and end_date must parse as longs. A non-numeric value throws partway
     * through an item and leaves the lists with different lengths.
     */
    public static ArrayList<String> readCalendarEvent(Context context, ArrayList<BT_item> items) {
        String[] eventTitles = new String[items.size()];

        // Clearing every list first keeps index i aligned across the lists for this call's items
        // only.
        nameOfEvent.clear();
        startDates.clear();
        endDates.clear();
        descriptions.clear();
        startTimes.clear();
        endTimes.clear();
        locations.clear();
        repeats.clear();
        altstartDates.clear();
        categories.clear();
        catsummary.clear();

        // put the events into an array, to be used as data for the listview adapter
        for (int i = 0; i < eventTitles.length; i++) {
            BT_item tmpItem = items.get(i);

            nameOfEvent.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"event_title",""));
            // A missing start_date defaults to "0" and so formats as the epoch day in the local
            // time zone.
            startDates.add(getDate(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"start_date","0"))));
            altstartDates.add(getAltDate(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"start_date","0"))));
            locations.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"location",""));
            repeats.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"rrule",""));
            BT_debugger.showIt("Calendar Utility 1, adding to category list : " + BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"category",""));
            categories.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"category",""));

            // catsummary gets each non-empty category once, in first-seen order, while categories
            // keeps one entry per event, empty ones included.
            if (!BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"category","").equalsIgnoreCase("")) {
                String thecat = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "category", "");
                BT_debugger.showIt("this is the category : " + thecat);
                if (!catsummary.contains(thecat)) {
                    BT_debugger.showIt("adding the category to the catsummary list :" + thecat);
                    catsummary.add(thecat);
                }
            }
            endDates.add(getDate(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"end_date","0"))));
            descriptions.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"description",""));
            // HH:mm is a 24-hour clock: 3600 seconds gives 01:00 when the default zone is UTC.
            startTimes.add(getTimeOfDay(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"start_date","0"))));
            // A missing or "0" end_date falls back to the start time, so endTimes still gets one
            // entry per event. endDates has already taken the epoch date for such events.
            if (!"0".equals(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"end_date","0"))) {
                endTimes.add(getTimeOfDay(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"end_date","0"))));
            } else {
                endTimes.add(getTimeOfDay(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"start_date","0"))));
            }
            eventTitles[i] = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(),"event_title","");
        }
        return nameOfEvent;
    }

    /**
     * The argument is in seconds, not milliseconds. 86400 becomes 86400000 ms, which is
     * "1970-01-02" in UTC, and the output uses the device's default time zone.
     */
    public static String getDate(long seconds)
    {
        // Create a DateFormatter object for displaying date in specified
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Only the instant of the calendar matters, because the formatter applies its own default
        // time zone when it formats the Date.
        Calendar calendar = Calendar.getInstance();
        // Create a calendar object that will convert the date and time value in
        // milliseconds to date.
        calendar.setTimeInMillis(seconds * 1000L);
        return formatter.format(calendar.getTime());
    }
    /**
     * Does the same conversion as getDate, but writes the weekday, day, month and year separated
     * by colons, with names in the default locale; 0 seconds gives Thu:01:Jan:1970 in UTC with an
     * English locale.
     */
    public static String getAltDate(long seconds)
    {
        // Create a DateFormatter object for displaying date in specified
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE:dd:MMM:yyyy");
        Calendar calendar = Calendar.getInstance();
        // Create a calendar object that will convert the date and time value in
        // milliseconds to date.
        calendar.setTimeInMillis(seconds * 1000L);
        return formatter.format(calendar.getTime());
    }
    /**
     * Keeps only the hours and minutes on a 24-hour clock, so 90000 seconds gives the same text as
     * 3600.
     */
    public static String getTimeOfDay(long seconds) {

        SimpleDateFormat myformatter = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        return myformatter.format(calendar.getTime());
    }

    /**
     * Returns the instant itself rather than a string, with the same scaling from seconds to
     * milliseconds.
     */
    public static Date getDateDate(long seconds) {
        Date date = new Date(seconds * 1000L);
        return date;
    }


}
