/*
 * Drives EventListActivity against calendar rows placed relative to the test's start time. One
 * lies a week back, one is running now, one is ten days ahead, one is an all-day row next month,
 * one is in a hidden calendar and one is over a year out. @Before also saves event-list settings
 * that give the Hidden calendar an effect of 0. AsyncTasks run inline and each open idles the main
 * looper, so rows are in place when read. Rows are read by asking the adapter for a fresh view per
 * position.
 */
package com.mivario.calendarwidget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once when the test object is built; the seeded rows and the expected day counts are all
     * offsets from it.
     */
    private final long now = System.currentTimeMillis();
    private long inTenDays;

    @Before
    public void events() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CalendarRows.register();
        int work = CalendarRows.addCalendar("Work", 0x3070c0, true, true);
        int hidden = CalendarRows.addCalendar("Hidden", 0x00ff00, true, true);
        // Ends exactly seven days ago, before the first list, so it shows only after earlier
        // events are loaded.
        CalendarRows.addEvent(work, "Last week", now - 7 * CalendarRows.DAY - HOUR, now - 7 * CalendarRows.DAY, false);
        // Started an hour ago and still running, so it counts as today.
        CalendarRows.addEvent(work, "Now", now - HOUR, now + HOUR, false);
        inTenDays = now + 10 * CalendarRows.DAY;
        CalendarRows.addEvent(work, "Ten days", inTenDays, inTenDays + HOUR, false);
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        // One month and two days ahead, stored at UTC midnight as an all-day row.
        nextMonth.add(Calendar.DATE, 2);
        CalendarRows.addAllDayEvent(work, "Holiday trip", nextMonth);
        CalendarRows.addEvent(hidden, "Secret", now + 2 * CalendarRows.DAY, now + 2 * CalendarRows.DAY + HOUR, false);
        // 380 days out, beyond the first list, reached only through the footer.
        CalendarRows.addEvent(work, "Next year", now + 380 * CalendarRows.DAY, now + 380 * CalendarRows.DAY + HOUR, false);

        ConfigureData list = new ConfigureData();
        // Effect 0 in the last argument keeps this calendar's events off the list, which is why
        // Secret never appears.
        CalendarsData off = new CalendarsData(Integer.toString(hidden), null, "0", "Hidden", "1", "0");
        list.calendars.add(off);
        // Saved into the .EventList preferences file the activity reads, not under a widget id.
        list.savePreferences(app, app.getSharedPreferences(app.getPackageName() + ".EventList", Context.MODE_PRIVATE).edit());
    }

    private static EventListActivity open() {
        EventListActivity screen = Robolectric.buildActivity(EventListActivity.class).setup().get();
        // Lets work posted during setup finish before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(EventListActivity screen, int index) {
        // Builds a new row view with nothing to recycle, so its text reflects the item at that
        // adapter index now.
        return screen.getListAdapter().getView(index, null, screen.getListView());
    }

    private static List<String> titles(EventListActivity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
            titles.add(text(row(screen, i), R.id.title));
        }
        return titles;
    }

    private static void tapRow(EventListActivity screen, int position) {
        // ListView positions include the header at 0 and the footer at the end, so tapping either
        // loads more events.
        shadowOf(screen.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsComingEventsWithDayCounts() {
        EventListActivity screen = open();
        // Last week ended before the list starts, Secret's calendar is switched off, and Next year
        // lies beyond the first load.
        assertEquals(List.of("Now", "Ten days", "Holiday trip"), titles(screen));
        View today = row(screen, 0);
        // Rows for today show Today in place of a number.
        assertEquals("Today", text(today, R.id.today));
        assertEquals(View.VISIBLE, today.findViewById(R.id.today).getVisibility());
        View tenDays = row(screen, 1);
        // Future rows show the count in daycount and the wording in add_desc.
        assertEquals("10", text(tenDays, R.id.daycount));
        assertEquals("days after", text(tenDays, R.id.add_desc));
        assertTrue(text(tenDays, R.id.datetime).length() > 0);
        assertEquals("Location: Town hall", text(tenDays, R.id.location));
    }

    @Test
    public void headerLoadsEarlierAndFooterLaterEvents() {
        EventListActivity screen = open();
        // Position 0 is the header; tapping it loads earlier events, which then head the list.
        tapRow(screen, 0);
        assertEquals(List.of("Last week", "Now", "Ten days", "Holiday trip"), titles(screen));
        // Past events count backwards: seven days ago.
        assertEquals("7", text(row(screen, 0), R.id.daycount));
        assertEquals("days ago", text(row(screen, 0), R.id.add_desc));
        ListView list = screen.getListView();
        // The last position is the footer; tapping it loads later events, putting Next year fifth.
        tapRow(screen, list.getCount() - 1);
        assertEquals("Next year", titles(screen).get(4));
    }

    @Test
    public void tapOnAnEventOpensTheCalendarAppAtItsStart() {
        // Registers the calendar app's launch activity so the intent a tap sends can resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity"));
        EventListActivity screen = open();
        // ListView positions count the header first, so 2 is Ten days.
        tapRow(screen, 2);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.calendar.LaunchActivity", started.getComponent().getClassName());
        // beginTime carries the event's start in milliseconds.
        assertEquals(inTenDays, started.getLongExtra("beginTime", 0));
    }

    @Test
    public void settingsChangeRedrawsTheList() {
        EventListActivity screen = open();
        RoboMenu menu = new RoboMenu(screen);
        // Fills a RoboMenu so the settings item can be selected without a real menu bar.
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.setting));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(EventListPreference.class.getName(), settings.getComponent().getClassName());

        ActivityController<EventListPreference> controller = Robolectric.buildActivity(EventListPreference.class, settings).setup();
        ((CheckBoxPreference) controller.get().findPreference("event_list_daycount")).setChecked(false);
        controller.pause().stop().destroy();
        // Leaving the settings screen sets RESULT_OK, the result the list screen reacts to.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());

        // Delivered by hand, as the host would on return from the settings screen.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        View tenDays = row(screen, 1);
        // With day counts off, the month shows and the today field holds the start's day of the
        // month.
        assertEquals(View.VISIBLE, tenDays.findViewById(R.id.month).getVisibility());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(inTenDays);
        assertEquals(Integer.toString(start.get(Calendar.DAY_OF_MONTH)), text(tenDays, R.id.today));
    }

    @Test
    public void afterWording() {
        Calendar target = Calendar.getInstance();
        assertEquals("Today", EventListActivity.getAfter(app, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)));
        target.add(Calendar.YEAR, 1);
        target.add(Calendar.MONTH, 2);
        target.add(Calendar.DATE, 5);
        // One year, two months and five days ahead reads back part by part.
        assertEquals("1 year 2 months 5 days after",
                EventListActivity.getAfter(app, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)));
        target = Calendar.getInstance();
        target.add(Calendar.MONTH, -1);
        // Dates in the past read with ago, and parts that are zero are left out.
        assertEquals("1 month ago", EventListActivity.getAfter(app, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)));

        EventListActivity screen = open();
        // For an EventItem the wording follows the times passed to setTime.
        assertEquals("7 days ago", item(screen, now - 7 * CalendarRows.DAY - HOUR, now - 7 * CalendarRows.DAY, false).getAfter(app));
        assertEquals("Today", item(screen, now - HOUR, now + HOUR, false).getAfter(app));
        assertEquals("10 days after", item(screen, inTenDays, inTenDays + HOUR, false).getAfter(app));
    }

    private static EventListActivity.EventItem item(EventListActivity screen, long start, long end, boolean allDay) {
        // EventItem is an inner class, so it is created through the activity instance.
        EventListActivity.EventItem item = screen.new EventItem();
        item.setTime(start, end, allDay);
        return item;
    }

    /** UTC midnight of the local date days from today, as the device stores all-day events. */
    private static long utcDay(int days) {
        Calendar local = Calendar.getInstance();
        local.add(Calendar.DATE, days);
        return CalendarRows.utcMidnight(local);
    }

    @Test
    public void dayCounts() {
        EventListActivity screen = open();
        // A timed event counts by its start: one that started a week and an hour ago counts -7,
        // even though it ended exactly seven days ago.
        assertEquals(-7, item(screen, now - 7 * CalendarRows.DAY - HOUR, now - 7 * CalendarRows.DAY, false).getDayCount());
        assertEquals(0, item(screen, now - HOUR, now + HOUR, false).getDayCount());
        assertEquals(10, item(screen, inTenDays, inTenDays + HOUR, false).getDayCount());
        // All-day rows at UTC midnight count by their local date: yesterday's row is -1, today's
        // 0, and a two-day row starting in three days 3.
        assertEquals(-1, item(screen, utcDay(-1), utcDay(0), true).getDayCount());
        assertEquals(0, item(screen, utcDay(0), utcDay(1), true).getDayCount());
        assertEquals(3, item(screen, utcDay(3), utcDay(5), true).getDayCount());
    }
}
