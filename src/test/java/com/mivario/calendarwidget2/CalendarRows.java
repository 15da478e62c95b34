package com.mivario.calendarwidget2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.android.calendar.CalendarProvider;

import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.TimeZone;

/** Registers the calendar provider stand-in and inserts rows through the ContentResolver. */
final class CalendarRows {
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
        v.put("account_name", "me@example.org");
        v.put("calendar_displayName", name);
        v.put("calendar_color", color);
        v.put("visible", visible ? 1 : 0);
        v.put("sync_events", sync ? 1 : 0);
        return (int) ContentUris.parseId(resolver().insert(Uri.parse("content://com.android.calendar/calendars"), v));
    }

    static int addEvent(int calendarId, String title, long start, long end, boolean allDay) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendarId);
        v.put("title", title);
        v.put("eventLocation", "Town hall");
        v.put("dtstart", start);
        v.put("dtend", end);
        v.put("allDay", allDay ? 1 : 0);
        return (int) ContentUris.parseId(resolver().insert(Uri.parse("content://com.android.calendar/events"), v));
    }

    /** An all-day event on the local date of day, stored at UTC midnight as the device stores it. */
    static int addAllDayEvent(int calendarId, String title, Calendar day) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        return addEvent(calendarId, title, utc.getTimeInMillis(), utc.getTimeInMillis() + DAY, true);
    }
}
