/*
 * Drives CalendarsSelectActivity through Robolectric against the seeded provider. Each test opens
 * the screen with a widget id and, in the from extra, the class name of the settings screen that
 * called it. It then clicks list rows and dialog items, ends the activity, and reads back what
 * ConfigureData saved. Two tests call the CalendarLib helpers that read calendars and events
 * directly. The @Before method seeds Work as visible and Home as hidden, both synced, so every
 * test starts from the same two rows.
 */
package com.mivario.calendarwidget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarsSelectActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int work;
    private int home;

    @Before
    public void calendars() {
        CalendarRows.register();
        // Colours without an alpha byte; getCalendarsListsSyncedCalendarsBrightened checks how
        // Work's comes back.
        work = CalendarRows.addCalendar("Work", 0x806040, true, true);
        home = CalendarRows.addCalendar("Home", 0x204080, false, true);
    }

    /**
     * Widget id 5 is fixed; a null from leaves the extra out, which closesWithoutACallerOrAWidget
     * expects to finish the screen.
     */
    private static ActivityController<CalendarsSelectActivity> open(String from) {
        Intent intent = new Intent().putExtra("WidgetId", 5);
        if (from != null) {
            intent.putExtra("from", from);
        }
        return Robolectric.buildActivity(CalendarsSelectActivity.class, intent).setup();
    }

    /**
     * Null items are skipped so only rows that hold a CalendarsData are named.
     */
    private static List<String> names(CalendarsSelectActivity screen) {
        ListAdapter adapter = screen.getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            CalendarsData c = (CalendarsData) adapter.getItem(i);
            if (c != null) {
                names.add(c.dName);
            }
        }
        return names;
    }

    private static void clickItem(int index) {
        // Picks an entry in the most recent AlertDialog, the one the last row click opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void widgetSettingsChooseAnEffectPerCalendarAndSaveOnLeaving() {
        ActivityController<CalendarsSelectActivity> controller = open(WidgetPreference2x2.class.getName());
        CalendarsSelectActivity screen = controller.get();
        ListView list = screen.getListView();
        assertEquals(List.of("Work", "Home"), names(screen));
        // Widget settings put three rows before the calendars; event list settings put one.
        assertEquals(3, list.getHeaderViewsCount());

        // Position 3 is Work, the first row after the three headers; the two picks that follow
        // lead to the saved fAllDay of 2 and fTimed of 0 asserted below.
        shadowOf(list).performItemClick(3);
        clickItem(1);
        clickItem(2);
        // Position 0 is a header row; this click is what the saved fSelectedOnly true below
        // reflects.
        shadowOf(list).performItemClick(0);
        // Settings are saved on leaving, so the activity is taken through pause, stop and destroy
        // before the preferences are read.
        controller.pause().stop().destroy();

        // Reads the settings stored under widget 5, the id open passed.
        ConfigureData saved = new ConfigureData(app, 5);
        CalendarsData workData = saved.getCalendar(work);
        assertFalse(workData.fDefault);
        assertEquals(2, workData.fAllDay);
        assertEquals(0, workData.fTimed);
        // Home was never touched, so it keeps fDefault.
        assertTrue(saved.getCalendar(home).fDefault);
        assertTrue(saved.fSelectedOnly);
    }

    @Test
    public void reloadReadsTheProviderAgain() {
        CalendarsSelectActivity screen = open(MonthlyCalendarPreference.class.getName()).get();
        // Added after the screen loaded, so it is listed only after the last row, the reload row,
        // reads the provider again.
        CalendarRows.addCalendar("Sports", 0x00ff00, true, true);
        ListView list = screen.getListView();
        shadowOf(list).performItemClick(list.getCount() - 1);
        assertEquals(List.of("Work", "Home", "Sports"), names(screen));
        // The three calendar rows plus four rows that are not calendars, the reload row among
        // them.
        assertEquals(7, list.getCount());
    }

    @Test
    public void eventListSettingsHideACalendar() {
        ActivityController<CalendarsSelectActivity> controller = open(EventListPreference.class.getName());
        ListView list = controller.get().getListView();
        assertEquals(1, list.getHeaderViewsCount());
        // With one header, position 2 is the second calendar, Home, whose name titles the dialog.
        shadowOf(list).performItemClick(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Home", shadowOf(dialog).getTitle().toString());
        clickItem(1);
        controller.pause().stop().destroy();

        // Event list settings live in their own preferences file, the package name plus
        // .EventList, not under a widget id.
        ConfigureData saved = new ConfigureData(app.getSharedPreferences(app.getPackageName() + ".EventList", Context.MODE_PRIVATE));
        CalendarsData homeData = saved.getCalendar(home);
        assertFalse(homeData.fDefault);
        // The one pick set both effects to 0, so their sum is 0.
        assertEquals(0, homeData.fAllDay + homeData.fTimed);
        assertTrue(saved.getCalendar(work).fDefault);
    }

    @Test
    public void closesWithoutACallerOrAWidget() {
        // No from extra: the screen finishes during setup.
        assertTrue(open(null).get().isFinishing());
        // A caller but no WidgetId extra also finishes it.
        Intent noWidget = new Intent().putExtra("from", WidgetPreference.class.getName());
        ActivityController<CalendarsSelectActivity> controller = Robolectric.buildActivity(CalendarsSelectActivity.class, noWidget).setup();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void noCalendarProviderListsNoCalendars() {
        // Registering null under the authority replaces the provider from @Before, so the calendar
        // query has nothing to read.
        ShadowContentResolver.registerProviderInternal("com.android.calendar", null);
        assertTrue(names(open(MonthlyCalendarPreference.class.getName()).get()).isEmpty());
    }

    @Test
    public void getCalendarsListsSyncedCalendarsBrightened() {
        // Not synced, so getCalendars leaves it out and the count stays 2.
        CalendarRows.addCalendar("Not synced", 0x000000, true, false);
        ArrayList<CalendarsData> calendars = new ArrayList<>();
        assertEquals(2, CalendarLib.getCalendars(app, calendars));
        assertEquals("Work", calendars.get(0).dName);
        // Work was added as 0x806040 and comes back as 0xffc09060: each channel is half again as
        // large (0x80 to 0xc0, 0x60 to 0x90, 0x40 to 0x60) with full alpha.
        assertEquals(0xffc09060, calendars.get(0).defColor);
        // fSelected follows the visible flag: Work was added visible, Home hidden.
        assertTrue(calendars.get(0).fSelected);
        assertFalse(calendars.get(1).fSelected);
    }

    @Test
    public void parseEventsPlacesEventsByTheirCalendarsEffect() {
        // A fixed start keeps day numbers exact: Meeting lies 5 days and an hour in, Hidden 6 days
        // in, and Outside 50 days in, past the 42-day window.
        long gridStart = 1_800_000_000_000L;
        CalendarRows.addEvent(work, "Meeting", gridStart + 5 * CalendarRows.DAY + 3600000L, gridStart + 5 * CalendarRows.DAY + 7200000L, false);
        CalendarRows.addEvent(home, "Hidden", gridStart + 6 * CalendarRows.DAY, gridStart + 6 * CalendarRows.DAY + 3600000L, false);
        CalendarRows.addEvent(work, "Outside", gridStart + 50 * CalendarRows.DAY, gridStart + 50 * CalendarRows.DAY + 3600000L, false);

        ConfigureData conf = new ConfigureData();
        // The last argument carries 3 shifted left 28 bits over the colour 0x112233; the parsed
        // event comes back with type 3 and colour 0xff112233.
        CalendarsData workData = new CalendarsData(Integer.toString(work), null, "0", "Work", "1", Integer.toString((3 << 28) | 0x112233));
        // Home with 0 in that place yields no event, which is why Hidden is absent.
        CalendarsData homeData = new CalendarsData(Integer.toString(home), null, "0", "Home", "1", "0");
        conf.calendars.add(workData);
        conf.calendars.add(homeData);

        ArrayList<EventData> events = new ArrayList<>();
        CalendarLib.parseEvents(conf, events, gridStart, gridStart + 42 * CalendarRows.DAY, app);
        // Only Meeting remains: Home's setting drops Hidden and Outside falls after the window.
        assertEquals(1, events.size());
        EventData e = events.get(0);
        // startDay and endDay count days from gridStart, so an event five days and one hour in
        // gives 5 for both.
        assertEquals(5, e.startDay);
        assertEquals(5, e.endDay);
        assertEquals(3, e.type);
        assertEquals(0xff112233, e.color);
        assertFalse(e.fAllDayEvent);
    }
}
