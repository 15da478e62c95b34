/*
 * Tests the monthly calendar screen, which shows one drawn month per grid tile with a load tile at
 * each end of the grid. Its settings live in a shared preferences file named after the package
 * plus ".MonthlyCalendar", read and written through ConfigureData. Tests seed that file before
 * calling open(), or read it back after leaving the settings screen. Background tasks run inline,
 * and the main looper is idled after every open and tap, so tiles are drawn and lists updated
 * before any assertion runs.
 */
package com.mivario.calendarwidget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Native graphics mode makes bitmaps hold real rasterised pixels, which drawn() and Pixels.count
 * need in order to see anything painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonthlyCalendarTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInline() {
        // Runs paused AsyncTask work directly on the calling thread, so work the screen starts
        // finishes inside open() or tap() and not later.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Reads the same preferences file the screen uses. The name must match exactly, or the test
     * would seed and check a separate, empty store.
     */
    private ConfigureData stored() {
        return new ConfigureData(app.getSharedPreferences(app.getPackageName() + ".MonthlyCalendar", Context.MODE_PRIVATE));
    }

    private void store(ConfigureData conf) {
        conf.savePreferences(app, app.getSharedPreferences(app.getPackageName() + ".MonthlyCalendar", Context.MODE_PRIVATE).edit());
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs anything the screen posted while starting.
     */
    private static MonthlyCalendarActivity open() {
        MonthlyCalendarActivity screen = Robolectric.buildActivity(MonthlyCalendarActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Skips the first and last items because they are the load tiles, which have no image. With 8
     * items, positions 1 to 6 give six offsets.
     */
    private static List<Integer> offsets(MonthlyCalendarActivity screen) {
        List<Integer> offsets = new ArrayList<>();
        for (int i = 1; i < screen.monthItems.size() - 1; i++) {
            offsets.add(screen.monthItems.get(i).offsetMonth);
        }
        return offsets;
    }

    private static void tap(MonthlyCalendarActivity screen, int position) {
        GridView grid = screen.findViewById(R.id.gv_calendars);
        // Clicks through the grid's item-click path with a null view and the position reused as
        // the id. The following idle lets any loading the click started finish.
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View tile(MonthlyCalendarActivity screen, int position) {
        // Builds a fresh view from the adapter, so the result does not depend on which children
        // the grid has laid out.
        return screen.monthsAdapter.getView(position, null, (GridView) screen.findViewById(R.id.gv_calendars));
    }

    private static Bitmap image(MonthlyCalendarActivity screen, int position) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) tile(screen, position).findViewById(R.id.calendar)).getDrawable();
        // Null means the tile's ImageView has no drawable, which is how the load tiles at either
        // end show up.
        return image == null ? null : image.getBitmap();
    }

    private static int background(MonthlyCalendarActivity screen, int position) {
        return ((ColorDrawable) tile(screen, position).findViewById(R.id.root).getBackground()).getColor();
    }

    /**
     * Samples every second pixel in each direction, a quarter of the bitmap, and returns true at
     * the first pixel that is not zero. A 100x100 bitmap needs at most 2,500 reads.
     */
    private static boolean drawn(Bitmap b) {
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                if (b.getPixel(x, y) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void opensSixMonthsFromTheStoredStartBetweenLoadTiles() {
        ConfigureData conf = stored();
        // A stored offset of -1 makes the first month shown the one before the current month.
        conf.offsetMonth = -1;
        store(conf);
        MonthlyCalendarActivity screen = open();

        assertTrue(((LinearLayout) screen.findViewById(R.id.linearLayout)).getChildAt(0) instanceof AdView);
        // Eight items: six months plus the load tile at each end.
        assertEquals(8, screen.monthItems.size());
        assertNull(image(screen, 0));
        assertNull(image(screen, 7));
        assertEquals(List.of(-1, 0, 1, 2, 3, 4), offsets(screen));
        for (int i = 1; i <= 6; i++) {
            assertTrue(drawn(image(screen, i)));
        }
        // Position 2 holds offset 0, the current month, and only it gets this background. Position
        // 1, at offset -1, does not.
        assertEquals(0x80D0D0D0, background(screen, 2));
        assertTrue(background(screen, 1) != 0x80D0D0D0);

        // Tapping the leading load tile puts six earlier months in front: -7 to -2 come before the
        // existing -1.
        tap(screen, 0);
        assertEquals(List.of(-7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4), offsets(screen));
        tap(screen, screen.monthItems.size() - 1);
        // Tapping the trailing tile appends six more months, so the last offset goes from 4 to 10
        // and the count from 12 to 18.
        assertEquals(10, (int) offsets(screen).get(offsets(screen).size() - 1));
        assertEquals(18, offsets(screen).size());
    }

    @Test
    public void tapOnAMonthOpensTheCalendarAppThere() {
        MonthlyCalendarActivity screen = open();
        // With the default start, offsets are 0 to 5, so position 3 is the month two after the
        // current one. Nothing starts yet because no calendar app activity can be resolved.
        tap(screen, 3);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Registering the calendar app's launch activity lets the same tap find it and start it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity"));
        tap(screen, 3);
        Intent started = shadowOf(screen).getNextStartedActivity();
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(started.getLongExtra("beginTime", 0));
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.DAY_OF_MONTH, 1);
        expected.add(Calendar.MONTH, 2);
        // Comparing year times 12 plus month keeps a year change correct: November 2025 plus two
        // months is January 2026, or 2026 * 12 + 0.
        assertEquals(expected.get(Calendar.YEAR) * 12 + expected.get(Calendar.MONTH), begin.get(Calendar.YEAR) * 12 + begin.get(Calendar.MONTH));
    }

    @Test
    public void settingsChangedThereAreSavedAndRedrawn() {
        MonthlyCalendarActivity screen = open();
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // This screen's menu has no widget_setting item, only the general setting entry that opens
        // MonthlyCalendarPreference.
        assertNull(menu.findItem(R.id.widget_setting));
        screen.onOptionsItemSelected(menu.findItem(R.id.setting));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(MonthlyCalendarPreference.class.getName(), settings.getComponent().getClassName());

        ActivityController<MonthlyCalendarPreference> controller = Robolectric.buildActivity(MonthlyCalendarPreference.class, settings).setup();
        MonthlyCalendarPreference prefs = controller.get();
        String[] weekNames = new String[7];
        // Fills the weekday names. Choosing index 1 should be stored as startWeek 1.
        CalendarLib.getWeekName(null, weekNames);
        ((ListPreference) prefs.findPreference("start_week")).setValue(weekNames[1]);
        ((ListPreference) prefs.findPreference("offset_month")).setValue(app.getResources().getStringArray(R.array.start_month)[3]);
        ((ListPreference) prefs.findPreference("include_event")).setValue("fr_FR");
        // The choices are written only when the settings screen is taken through pause, stop and
        // destroy. The fourth start_month entry is stored as offsetMonth 1.
        controller.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
        ConfigureData saved = stored();
        assertEquals(1, saved.startWeek);
        assertEquals(1, saved.offsetMonth);
        assertEquals("fr_FR", saved.incEvent);

        // Passing the settings result back to the calendar screen makes it rebuild from the new
        // stored start, so its months run from offset 1 to 6.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2, 3, 4, 5, 6), offsets(screen));
    }

    @Test
    public void holidaysColourTheirDays() {
        MonthlyCalendarActivity screen = open();
        // With the default settings, the first month has no holiday-coloured pixels.
        Bitmap plain = image(screen, 1);
        assertEquals(0, Pixels.count(plain, 0xffff4040));
        ConfigureData conf = stored();
        conf.incEvent = CalendarRows.countryWithHolidayThisMonth();
        store(conf);
        // A fresh screen is opened after storing a country with a holiday this month, so the new
        // setting is loaded and the holiday's day is painted.
        assertTrue(Pixels.count(image(open(), 1), 0xffff4040) > 5);
    }
}
