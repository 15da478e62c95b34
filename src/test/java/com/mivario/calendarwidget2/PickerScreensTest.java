/*
 * Starts the background picker and the colour settings screen with a "WidgetId" extra, then reads
 * the results back from ConfigureData for widget 21 or 22. The colour screen also needs a "from"
 * extra naming the preference class that opened it. That extra decides which store its colours go
 * to, or whether it closes at once. Colour choices are saved only when the screen is taken through
 * pause, stop and destroy, so tests drive the controller to the end before reading.
 */
package com.mivario.calendarwidget2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The background and colour screens that a widget's settings open. */
@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private BackgroundSelectActivity background(int id) {
        return Robolectric.buildActivity(BackgroundSelectActivity.class, new Intent().putExtra("WidgetId", id)).setup().get();
    }

    @Test
    public void backgroundTapSavesItsKey() {
        BackgroundSelectActivity screen = background(21);
        GridView grid = screen.findViewById(R.id.grid);
        // A tap on grid position 2 stores "bg1_blue" at once, sets RESULT_OK and finishes the
        // screen, without any separate save step.
        grid.performItemClick(null, 2, 2);
        assertEquals("bg1_blue", new ConfigureData(app, 21).bgImage);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        screen = background(21);
        ((GridView) screen.findViewById(R.id.grid)).performItemClick(null, 0, 0);
        assertEquals("", new ConfigureData(app, 21).bgImage);

        screen = background(21);
        // Cancel leaves the stored key alone and finishes with RESULT_CANCELED.
        screen.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    private static ActivityController<ColorSettingActivity> colours(String from) {
        // Every colour test uses widget 22, so each test's writes land in that widget's store.
        Intent intent = new Intent().putExtra("from", from).putExtra("WidgetId", 22);
        return Robolectric.buildActivity(ColorSettingActivity.class, intent).setup();
    }

    private static void pickRed(ColorSettingActivity screen, String tag) {
        // Rows are found by their view tag, such as "2/Day". The click opens a ColorPickerDialog2,
        // in which btn_color5 picks the colour the tests expect as 0xffff0000 and button1 confirms
        // it.
        screen.getListView().findViewWithTag(tag).performClick();
        ColorPickerDialog2 picker = (ColorPickerDialog2) ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_color5).performClick();
        picker.findViewById(R.id.button1).performClick();
    }

    @Test
    public void widgetColourPickedIsSavedOnClosing() {
        ActivityController<ColorSettingActivity> controller = colours(WidgetPreference4x3.class.getName());
        pickRed(controller.get(), "2/Day");
        controller.pause().stop().destroy();
        ConfigureData saved = new ConfigureData(app, 22);
        // The "2/Day" row sets cr_day_shadow while cr_day keeps its default, so the tag selects
        // one field and not the whole group.
        assertEquals(0xffff0000, saved.cr_day_shadow);
        assertEquals(new ConfigureData().cr_day, saved.cr_day);
    }

    @Test
    public void restoreDefaultsForAWhiteBackground() {
        ActivityController<ColorSettingActivity> controller = colours(WidgetPreference.class.getName());
        ListView list = controller.get().getListView();
        // The last list row opens a dialog, and its item 1 resets colours to the values that
        // setDefaultColorW() gives a fresh ConfigureData.
        shadowOf(list).performItemClick(list.getCount() - 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        controller.pause().stop().destroy();

        ConfigureData white = new ConfigureData();
        white.setDefaultColorW();
        ConfigureData saved = new ConfigureData(app, 22);
        assertArrayEquals(white.cr_week, saved.cr_week);
        assertEquals(white.cr_line, saved.cr_line);
        assertEquals(white.cr_weeknum, saved.cr_weeknum);
    }

    @Test
    public void colourScreenWithNothingToEditCloses() {
        // A screen opened from EventListPreference has nothing to edit and finishes during setup.
        assertTrue(colours(EventListPreference.class.getName()).get().isFinishing());
        Intent noWidget = new Intent().putExtra("from", WidgetPreference.class.getName());
        // Without a WidgetId extra, a screen opened from WidgetPreference also finishes at once.
        // The controller is destroyed to end the activity.
        ActivityController<ColorSettingActivity> controller = Robolectric.buildActivity(ColorSettingActivity.class, noWidget).setup();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void monthlyColoursGoToTheMonthlyStore() {
        ActivityController<ColorSettingActivity> controller = colours(MonthlyCalendarPreference.class.getName());
        // The "1/Sunday" row maps to cr_week[0]. Because the screen was opened from
        // MonthlyCalendarPreference, the value goes to the monthly store.
        pickRed(controller.get(), "1/Sunday");
        controller.pause().stop().destroy();
        ConfigureData monthly = new ConfigureData(app.getSharedPreferences(app.getPackageName() + ".MonthlyCalendar", Context.MODE_PRIVATE));
        assertEquals(0xffff0000, monthly.cr_week[0]);
        // Widget 22's own store still reads version -1, the same value read for a widget that was
        // never saved, so nothing was written there.
        assertEquals(-1, new ConfigureData(app, 22).version);
    }
}
