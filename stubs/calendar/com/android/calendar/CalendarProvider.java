// Stand-in for the device's calendar provider (authority com.android.calendar), which belongs to
// the device and is missing under Robolectric. An in-memory SQLite database with the calendars
// and events tables, and the instances/when/<begin>/<end> view of the events overlapping a range.
// Tests and the start register it with Robolectric.setupContentProvider; the app never declares it.
package com.android.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int INSTANCES = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.calendar", "calendars", CALENDARS);
        MATCHER.addURI("com.android.calendar", "events", EVENTS);
        MATCHER.addURI("com.android.calendar", "instances/when/#/#", INSTANCES);
    }

    private static final String INSTANCES_VIEW = "(SELECT e.dtstart AS begin, e.dtend AS end, e._id AS event_id,"
            + " e.title AS title, e.eventLocation AS eventLocation, e.allDay AS allDay, e.calendar_id AS calendar_id,"
            + " c.calendar_color AS calendar_color FROM events e JOIN calendars c ON c._id = e.calendar_id)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT,"
                        + " calendar_displayName TEXT, calendar_color INTEGER, visible INTEGER DEFAULT 1,"
                        + " sync_events INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                        + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
        case CALENDARS:
            return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
        // Rows come straight from events with no recurrence expansion, unlike the real provider,
        // which gives one row per occurrence of a repeating event.
        case INSTANCES:
            List<String> segments = uri.getPathSegments();
            String range = "begin < ? AND end > ?";
            String[] args = { segments.get(3), segments.get(2) };
            if (!TextUtils.isEmpty(selection)) {
                range += " AND (" + selection + ")";
                if (selectionArgs != null) {
                    String[] all = new String[2 + selectionArgs.length];
                    System.arraycopy(args, 0, all, 0, 2);
                    System.arraycopy(selectionArgs, 0, all, 2, selectionArgs.length);
                    args = all;
                }
            }
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(INSTANCES_VIEW);
            return qb.query(db, projection, range, args, null, null, sortOrder);
        default:
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != CALENDARS && match != EVENTS) {
            return null;
        }
        // No required fields are checked here; the real provider rejects events missing fields
        // such as dtstart or eventTimezone.
        long id = helper.getWritableDatabase().insert(match == CALENDARS ? "calendars" : "events", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Removes nothing and returns 0, whereas the real provider deletes matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Changes nothing and returns 0; the real provider updates matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
