/*
 * Renders each widget size through the shadow AppWidgetManager with native graphics, then checks
 * the drawn bitmaps, tap intents, shortcut icons and the next update alarm. It also tests the
 * CalendarLib, EventData and WidgetProvider helpers behind them. Settings are written with
 * ConfigureData.savePreferences(app, id) and applied by broadcasting WIDGET_UPDATE and idling the
 * main looper. Drawing is checked by counting matching pixels. The day-grid tests compare
 * CalendarLib's output for the current date with java.time results, so they must hold for any day
 * they run on.
 */
package com.mivario.calendarwidget2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetProviderTest {
    /**
     * The pixel colours the drawing is expected to use for holidays and for calendar events.
     */
    private static final int HOLIDAY = 0xffff4040;
    private static final int EVENT = 0xff4080c0;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * createWidget on this shadow creates the provider and inflates the layout, and getViewFor
     * returns the view as last updated.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private static Bitmap bitmap(View widget, int id) {
        // Assumes the image view holds a BitmapDrawable, which is how the providers set their
        // calendar images.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    private void update() {
        app.sendBroadcast(new Intent(WidgetProvider.WIDGET_UPDATE));
        // The broadcast is delivered on the main looper, so idling is what actually runs the
        // providers before the caller inspects views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachSizeDrawsTodayHolidaysAndEvents() {
        CalendarRows.register();
        int calendar = CalendarRows.addCalendar("Work", 0x204060, true, true);
        Calendar day = Calendar.getInstance();
        // Moves the event three days toward the middle of the month, so it stays in this month and
        // off today: the 28th becomes the 25th, and the 2nd becomes the 5th.
        day.add(Calendar.DATE, day.get(Calendar.DAY_OF_MONTH) > 15 ? -3 : 3);
        day.set(Calendar.HOUR_OF_DAY, 10);
        CalendarRows.addEvent(calendar, "Meeting", day.getTimeInMillis(), day.getTimeInMillis() + 3600000L, false);
        String country = CalendarRows.countryWithHolidayThisMonth();

        // Each row gives the provider, its layout, the image views to check and the expected pixel
        // width of the first image. The 2x1 widget has both a portrait and a landscape image.
        Object[][] sizes = {
            { WidgetProvider.class, R.layout.appwidget2x1, new int[] { R.id.calendar_port, R.id.calendar_land }, 160 },
            { WidgetProvider2x2.class, R.layout.appwidget2x2, new int[] { R.id.calendar }, 146 },
            { WidgetProvider3x3.class, R.layout.appwidget3x3, new int[] { R.id.calendar }, 220 },
            { WidgetProvider4x3.class, R.layout.appwidget4x3, new int[] { R.id.calendar }, 294 },
        };
        for (Object[] size : sizes) {
            @SuppressWarnings("unchecked")
            int id = widgets.createWidget((Class<? extends AppWidgetProvider>) size[0], (Integer) size[1]);
            View view = widgets.getViewFor(id);
            int[] images = (int[]) size[2];
            assertEquals(size[0].toString(), (int) size[3], bitmap(view, images[0]).getWidth());
            // With default settings, no holiday-coloured pixels are drawn.
            assertEquals(0, Pixels.count(bitmap(view, images[0]), HOLIDAY));

            ConfigureData conf = new ConfigureData(app, id);
            conf.incEvent = country;
            conf.fShowCalendarEvent = true;
            conf.fEventEffectTimed = 3;
            // Turns on the country's holidays and calendar events with effect setting 3, then
            // saves so the next update draws them.
            conf.savePreferences(app, id);
            update();
            for (int image : images) {
                Bitmap b = bitmap(widgets.getViewFor(id), image);
                // Every image of every size must show the today colour, the holiday colour and the
                // event colour, each above a minimum pixel count.
                assertTrue(size[0] + " today", Pixels.count(b, conf.cr_today) > 20);
                assertTrue(size[0] + " holiday", Pixels.count(b, HOLIDAY) > 5);
                assertTrue(size[0] + " event", Pixels.count(b, EVENT) > 20);
            }
        }
    }

    private Intent tap(View view) {
        view.performClick();
        // Returns the next activity the application was asked to start, or null if none.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tapActionsAndShortcutIcons() {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.appwidget2x1);
        Intent menu = tap(widgets.getViewFor(id).findViewById(R.id.calendar_view));
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // By default, a tap on the calendar opens MenuActivity, with the widget id and size
        // written into the intent data.
        assertEquals("WidgetId=" + id + "&size=2x1", menu.getDataString());

        ConfigureData conf = new ConfigureData(app, id);
        conf.ShortCutAction[0] = ConfigureData.TAP_GOOGLE_CALENDAR_M;
        conf.savePreferences(app, id);
        update();
        // With slot 0 set to TAP_GOOGLE_CALENDAR_M, the same tap goes to CalendarLauncher instead.
        Intent launcher = tap(widgets.getViewFor(id).findViewById(R.id.calendar_view));
        assertEquals(CalendarLauncher.class.getName(), launcher.getComponent().getClassName());

        int id2x2 = widgets.createWidget(WidgetProvider2x2.class, R.layout.appwidget2x2);
        conf = new ConfigureData(app, id2x2);
        conf.ShortCutAction[2] = "";
        conf.savePreferences(app, id2x2);
        update();
        View view = widgets.getViewFor(id2x2);
        assertEquals(View.VISIBLE, view.findViewById(R.id.sv_icon1).getVisibility());
        // Emptying slot 2's action hides only sv_icon2, while icons 1 and 3 stay visible.
        assertEquals(View.GONE, view.findViewById(R.id.sv_icon2).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.sv_icon3).getVisibility());
        assertEquals(MonthlyCalendarActivity.class.getName(), tap(view.findViewById(R.id.sv_icon1)).getComponent().getClassName());

        for (Class<? extends AppWidgetProvider> provider : java.util.List.of(WidgetProvider3x3.class, WidgetProvider4x3.class)) {
            // Both larger providers are created with the 3x3 layout, and each shows sv_icon4 but
            // not sv_icon5.
            View big = widgets.getViewFor(widgets.createWidget(provider, R.layout.appwidget3x3));
            assertEquals(View.VISIBLE, big.findViewById(R.id.sv_icon4).getVisibility());
            assertEquals(View.GONE, big.findViewById(R.id.sv_icon5).getVisibility());
            assertEquals(MenuActivity.class.getName(), tap(big.findViewById(R.id.sv_icon4)).getComponent().getClassName());
        }
    }

    @Test
    public void updateRedrawsAndSetsTheNextAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        update();
        // With no widgets, an update schedules no alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        int id = widgets.createWidget(WidgetProvider2x2.class, R.layout.appwidget2x2);
        Bitmap before = bitmap(widgets.getViewFor(id), R.id.calendar);
        update();
        // A new Bitmap object replaces the old one on each update.
        assertNotSame(before, bitmap(widgets.getViewFor(id), R.id.calendar));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 1);
        tomorrow.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long at = alarm.getTriggerAtMs();
        // The alarm must fire at 00:00:01 tomorrow, allowing for up to one second, so the widgets
        // redraw just after the date changes.
        assertTrue(at - tomorrow.getTimeInMillis() >= 0 && at - tomorrow.getTimeInMillis() < 1000);
        // The alarm's pending intent sends WIDGET_UPDATE, the same action update() broadcasts.
        assertEquals(WidgetProvider.WIDGET_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void calendarLauncherOpensTheCalendarAppAtTheWidgetsMonth() {
        Intent tap = new Intent().setData(Uri.parse("WidgetId=4&size=2x1"));
        CalendarLauncher nothing = Robolectric.buildActivity(CalendarLauncher.class, tap).setup().get();
        // The tap data has the same shape as a widget tap. Without a resolvable calendar app
        // activity, nothing is started.
        assertNull(shadowOf(nothing).getNextStartedActivity());

        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity"));
        ConfigureData conf = new ConfigureData(app, 4);
        conf.offsetMonth = 1;
        conf.savePreferences(app, 4);
        CalendarLauncher launcher = Robolectric.buildActivity(CalendarLauncher.class, tap).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.android.calendar.LaunchActivity", started.getComponent().getClassName());
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(started.getLongExtra("beginTime", 0));
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        // With offsetMonth 1 stored for widget 4, the calendar app opens on day 1 of next month,
        // and the launcher finishes.
        assertEquals(next.get(Calendar.MONTH), begin.get(Calendar.MONTH));
        assertEquals(1, begin.get(Calendar.DAY_OF_MONTH));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void parseDayFillsTheMonth() {
        int[] days = new int[42];
        int[] weeks = new int[6];
        // Fills 42 cells, six rows of seven, plus six week numbers, and returns the time of the
        // first cell. Each cell keeps its day of month in the low 8 bits, with the F_TODAY and
        // F_OTHER_M flags above them.
        long first = CalendarLib.parseDay(days, weeks, 0, 0, 0, true, false);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Counts the days from the first cell to today's midnight. Rounding absorbs an hour gained
        // or lost to a clock change. If the first cell is the 29th of a 31-day month and today is
        // the 3rd, lead is 5.
        int lead = (int) Math.round((today.getTimeInMillis() - first) / (double) CalendarRows.DAY);
        int todayIndex = -1;
        int thisMonth = 0;
        for (int i = 0; i < 42; i++) {
            if ((days[i] & CalendarLib.F_TODAY) != 0) {
                todayIndex = i;
            }
            if (days[i] != 0 && (days[i] & CalendarLib.F_OTHER_M) == 0) {
                thisMonth++;
            }
        }
        assertEquals(today.get(Calendar.DAY_OF_MONTH), days[todayIndex] & 255);
        // Cells that are set and not flagged as another month must add up to the number of days in
        // this month.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), thisMonth);
        assertEquals(lead, todayIndex);
        assertTrue((days[41] & CalendarLib.F_OTHER_M) != 0);

        int[] shifted = new int[42];
        // With the last two arguments swapped, today must fall in the first two rows. The first
        // cell moves by whole weeks to match: if today moves from index 19 to index 5, the first
        // cell is 14 days later.
        long shiftedFirst = CalendarLib.parseDay(shifted, weeks, 0, 0, 0, false, true);
        for (int i = 0; i < 42; i++) {
            if ((shifted[i] & CalendarLib.F_TODAY) != 0) {
                assertTrue(i < 14);
                assertEquals(todayIndex - i, (shiftedFirst - first) / (7 * CalendarRows.DAY) * 7);
            }
        }
    }

    @Test
    public void isoWeekNumbersAcrossTheYearsEnd() {
        // Months from now to December, so the grid covers this year's December.
        int toDecember = 11 - Calendar.getInstance().get(Calendar.MONTH);
        int[] weeks = new int[6];
        // The first cell is compared as a Monday: each row's week number must equal the ISO week
        // of that Monday plus row weeks. The sixth row lands in week 1 of the next year.
        long first = CalendarLib.parseDay(new int[42], weeks, toDecember, 1, 1, true, false);
        LocalDate monday = java.time.Instant.ofEpochMilli(first).atZone(ZoneId.systemDefault()).toLocalDate();
        int[] iso = new int[6];
        for (int row = 0; row < 6; row++) {
            iso[row] = monday.plusWeeks(row).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        }
        assertArrayEquals(iso, weeks);
        assertEquals(1, weeks[5]);
    }

    @Test
    public void parseIncEventsKeepsHolidaysInRangeWithTheDefaults() {
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2026, Calendar.DECEMBER, 20);
        ArrayList<EventData> holidays = new ArrayList<>();
        // The window runs seven days from 20 December 2026. Exactly one holiday from events_en_us
        // falls in it, with startDay 5 counted from the window's start: the 20th plus 5 is the
        // 25th.
        CalendarLib.parseIncEvents(R.xml.events_en_us, holidays, start.getTimeInMillis(), start.getTimeInMillis() + 7 * CalendarRows.DAY, app);
        assertEquals(1, holidays.size());
        EventData christmas = holidays.get(0);
        assertEquals(5, christmas.startDay);
        assertEquals(5, christmas.endDay);
        assertEquals(1, christmas.type);
        assertEquals(HOLIDAY, christmas.color);

        holidays.clear();
        // A resource id of 0 adds no events.
        CalendarLib.parseIncEvents(0, holidays, start.getTimeInMillis(), start.getTimeInMillis() + 7 * CalendarRows.DAY, app);
        assertTrue(holidays.isEmpty());
    }

    @Test
    public void dateFormatSplitsIntoRuns() {
        // The pattern is split into runs of the same letter, and the separators are dropped.
        assertArrayEquals(new String[] { "MM", "dd", "yyyy" }, WidgetProvider.getDateFormat(app, "MM/dd/yyyy"));
        assertArrayEquals(new String[] { "yyyy", "M", "d" }, WidgetProvider.getDateFormat(app, "yyyy-M-d"));
        assertArrayEquals(new String[] { "M", "d", "yy" }, WidgetProvider.getDateFormat(app, ""));
    }

    @Test
    public void eventDataSpansWholeDays() {
        // Days are counted from the first argument. A timed event from day 2 at 01:00 to exactly
        // midnight on day 3 occupies only day 2.
        EventData timed = new EventData(0L, 2 * CalendarRows.DAY + 3600000L, 3 * CalendarRows.DAY, 2, 0, 0, "a", false);
        assertEquals(2, timed.startDay);
        assertEquals(2, timed.endDay);
        assertEquals(1, timed.dayCount);
        // The seven-argument form makes an all-day event. Its end is exclusive, so day 1 to day 4
        // covers days 1 to 3, a count of 3.
        EventData trip = new EventData(0L, CalendarRows.DAY, 4 * CalendarRows.DAY, 1, 0, 0, "b");
        assertEquals(1, trip.startDay);
        assertEquals(3, trip.endDay);
        assertEquals(3, trip.dayCount);
        assertTrue(trip.fAllDayEvent);
        // A timed event that crosses midnight, from 23:00 on day 2 to 01:00 on day 3, spans both
        // days.
        EventData lateNight = new EventData(0L, 2 * CalendarRows.DAY + 23 * 3600000L, 3 * CalendarRows.DAY + 3600000L, 2, 0, 0, "c", false);
        assertEquals(2, lateNight.startDay);
        assertEquals(3, lateNight.endDay);
        assertEquals(2, lateNight.dayCount);
    }

    @Test
    public void landscapeHeaderUsesTheWidgetsLanguage() {
        for (String format : new String[] { "d", "MMM" }) {
            ConfigureData conf = new ConfigureData();
            conf.dateFormat = format;
            // Index 1 of getCalendarImg is the landscape image. For both formats, switching the
            // language to "de" must change its pixels.
            Bitmap device = WidgetProvider.getCalendarImg(app, conf)[1];
            conf.language = "de";
            assertFalse(format, device.sameAs(WidgetProvider.getCalendarImg(app, conf)[1]));
        }
    }

    @Test
    public void weekNumbersBesideFramedDaysAreFilled() {
        CalendarRows.register();
        int calendar = CalendarRows.addCalendar("Work", 0x204060, true, true);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        CalendarRows.addEvent(calendar, "Meeting", day.getTimeInMillis(), day.getTimeInMillis() + 3600000L, false);
        ConfigureData conf = new ConfigureData();
        conf.fShowCalendarEvent = true;
        conf.fEventEffectTimed = 2;
        conf.fFillSpace = true;
        conf.weekNumber = 1;
        // The week-number shadow gets its own colour, so counting it measures only week-number
        // painting in the 3x3 and 4x3 images.
        conf.cr_weeknum_shadow = 0xff00ff00;
        assertTrue(Pixels.count(WidgetProvider3x3.getCalendarImg3x3(app, conf), 0xff00ff00) > 560);
        assertTrue(Pixels.count(WidgetProvider4x3.getCalendarImg4x3(app, conf), 0xff00ff00) > 1150);
    }
}
