/*
 * Round-trips ConfigureData through the application's shared preferences under a widget id. The
 * first test sets nearly every field, saves under id 30, reloads through the context-and-id
 * constructor and compares field by field. The second reads an id with nothing saved and checks
 * the defaults a new widget gets. Calendar entries are saved along with the rest and found again
 * by id through getCalendar.
 */
package com.mivario.calendarwidget2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigureDataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveThenLoadKeepsEveryField() {
        ConfigureData conf = new ConfigureData();
        conf.offsetMonth = -1;
        conf.startWeek = 6;
        conf.fEarlyDisplay = true;
        conf.fFillSpace = true;
        conf.weekNumber = 2;
        conf.bgImage = "bg1_red";
        conf.incEvent = "ja_JP";
        conf.dateFormat = "dd/MM/yyyy";
        conf.fShowCalendarEvent = true;
        conf.fEventEffectAllDay = 4;
        conf.fEventEffectTimed = 2;
        conf.fEventColorCorrection = 1;
        conf.fSelectedOnly = true;
        // Fills the colour arrays compared after loading, so the check covers whatever
        // setDefaultColorW sets as well as the cr_today override.
        conf.setDefaultColorW();
        conf.cr_today = 0xff010203;
        conf.ShortCutAction[7] = ConfigureData.TAP_LAUNCH_APP;
        conf.ShortCutLaunchApp[7] = "org.example.notes";
        conf.language = "de";
        conf.fBuiltinFont = true;
        // The third argument is a colour as a signed decimal string: -16776961 is 0xff0000ff,
        // which comes back as defColor.
        CalendarsData own = new CalendarsData("3", "url", "-16776961", "Work", "0", null);
        own.fDefault = false;
        own.color = 0xff336699;
        own.fAllDay = 3;
        own.fTimed = 4;
        conf.calendars.add(own);
        conf.calendars.add(new CalendarsData("8", null, "255", "Home", "1", null));
        conf.savePreferences(app, 30);

        ConfigureData loaded = new ConfigureData(app, 30);
        // A saved record reads back version 1; an id with nothing saved reads -1, as the second
        // test shows.
        assertEquals(1, loaded.version);
        assertEquals(-1, loaded.offsetMonth);
        assertEquals(6, loaded.startWeek);
        assertTrue(loaded.fEarlyDisplay && loaded.fFillSpace && loaded.fShowCalendarEvent && loaded.fSelectedOnly && loaded.fBuiltinFont);
        assertEquals(2, loaded.weekNumber);
        // Background and holiday set are stored as names and resolved to resource ids when read.
        assertEquals(R.drawable.bg1_red, loaded.getBackgroundResID());
        assertEquals(R.xml.events_ja_jp, loaded.getIncludeEventResID());
        assertEquals("dd/MM/yyyy", loaded.dateFormat);
        assertEquals(4, loaded.fEventEffectAllDay);
        assertEquals(2, loaded.fEventEffectTimed);
        assertEquals(1, loaded.fEventColorCorrection);
        assertArrayEquals(conf.cr_week, loaded.cr_week);
        assertArrayEquals(conf.cr_week_shadow, loaded.cr_week_shadow);
        assertEquals(0xff010203, loaded.cr_today);
        assertEquals(conf.cr_line, loaded.cr_line);
        assertArrayEquals(conf.ShortCutAction, loaded.ShortCutAction);
        assertArrayEquals(conf.ShortCutLaunchApp, loaded.ShortCutLaunchApp);
        assertEquals("de", loaded.getLocale().getLanguage());

        CalendarsData work = loaded.getCalendar(3);
        assertFalse(work.fDefault);
        assertEquals(0xff336699, work.color);
        assertEquals(3, work.fAllDay);
        assertEquals(4, work.fTimed);
        assertEquals(0xff0000ff, work.defColor);
        // Work was built with 0 in its fifth argument and comes back unselected; Home, built with
        // 1, comes back selected.
        assertFalse(work.fSelected);
        CalendarsData home = loaded.getCalendar(8);
        assertTrue(home.fDefault);
        assertTrue(home.fSelected);
        assertEquals("Home", home.dName);
        // An id never added gives null rather than a default entry.
        assertNull(loaded.getCalendar(5));
    }

    @Test
    public void newWidgetLaunchesThisAppFromSlotFour() {
        ConfigureData fresh = new ConfigureData(app, 31);
        // -1 marks a widget with nothing saved.
        assertEquals(-1, fresh.version);
        assertEquals(ConfigureData.TAP_LAUNCH_APP, fresh.ShortCutAction[4]);
        assertEquals(app.getPackageName(), fresh.ShortCutLaunchApp[4]);
        // An empty background name maps to 0, no resource.
        assertEquals(0, fresh.getBackgroundResID(""));
        // No language was saved, so there is no locale.
        assertNull(fresh.getLocale());
    }
}
