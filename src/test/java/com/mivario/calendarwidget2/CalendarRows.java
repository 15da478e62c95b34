/*
 * Seeds the calendar content provider for the tests. register installs the provider class under
 * the com.android.calendar authority, and it must run before any insert. The add methods insert
 * rows through the application's ContentResolver and return the new row ids. utcMidnight turns a
 * local date into the UTC-midnight form all-day rows use. countryWithHolidayThisMonth searches the
 * app's bundled holiday data.
 */
package com.mivario.calendarwidget2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.android.calendar.CalendarProvider;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** Registers the calendar provider stand-in, inserts rows through the ContentResolver, and finds holiday data. */
final class CalendarRows {
    /**
     * Milliseconds in 24 hours.
     */
    static final long DAY = 86400000L;

    private CalendarRows() {
    }

    static void register() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static int addCalendar(String name, int color, boolean visible, boolean sync) {
        ContentValues v = new ContentValues();
        // Every calendar gets the same account name; only name, colour and the two flags vary.
        v.put("account_name", "me@example.org");
        v.put("calendar_displayName", name);
        v.put("calendar_color", color);
        v.put("visible", visible ? 1 : 0);
        v.put("sync_events", sync ? 1 : 0);
        // The insert returns the new row's URI; parseId reads its trailing id, narrowed to int.
        return (int) ContentUris.parseId(resolver().insert(Uri.parse("content://com.android.calendar/calendars"), v));
    }

    static int addEvent(int calendarId, String title, long start, long end, boolean allDay) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendarId);
        v.put("title", title);
        // Every event gets the same location, which the event list test reads back.
        v.put("eventLocation", "Town hall");
        v.put("dtstart", start);
        v.put("dtend", end);
        v.put("allDay", allDay ? 1 : 0);
        return (int) ContentUris.parseId(resolver().insert(Uri.parse("content://com.android.calendar/events"), v));
    }

    /** An all-day event on the local date of day, stored at UTC midnight as the device stores it. */
    static int addAllDayEvent(int calendarId, String title, Calendar day) {
        // Both ends come from the same date, so the row spans exactly one DAY from that UTC
        // midnight.
        return addEvent(calendarId, title, utcMidnight(day), utcMidnight(day) + DAY, true);
    }

    /** UTC midnight of day's local date. */
    static long utcMidnight(Calendar day) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, so setting only year, month and day leaves 00:00 UTC: a local
        // date of the 5th gives the 5th at midnight UTC whatever the device zone.
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    /** The first country whose holiday data has a day of this month. */
    static String countryWithHolidayThisMonth() {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        for (String country : ConfigureData.COUNTRIES) {
            ArrayList<EventData> holidays = new ArrayList<>();
            // The window starts twelve hours before the current time of day on the first of this
            // month and runs 28 days past that instant; a country qualifies once parseIncEvents
            // adds any entry within it.
            CalendarLib.parseIncEvents(new ConfigureData().getIncludeEventResID(country), holidays, first.getTimeInMillis() - 43200000L,
                    first.getTimeInMillis() + 28 * DAY, RuntimeEnvironment.getApplication());
            if (!holidays.isEmpty()) {
                return country;
            }
        }
        // Reached only when no country in COUNTRIES has an entry in the window, which fails the
        // calling test.
        throw new AssertionError("no holiday data for this month");
    }
}
