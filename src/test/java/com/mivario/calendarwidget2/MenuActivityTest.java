/*
 * Opens MenuActivity with a main intent whose data, when present, names a widget as
 * WidgetId=7&size=2x2. It then checks which rows the menu lists and what each row starts. Rows are
 * found by title through the adapter's TabMenuItem entries and clicked at that list position. The
 * last test places a real 3x3 widget with saved settings to bring out the refresh and clear rows.
 * It then checks the refresh broadcast and that confirming the clear resets the saved start of
 * week.
 */
package com.mivario.calendarwidget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Null data gives the launcher form, with no widget named.
     */
    private static MenuActivity open(String data) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    private static List<String> titles(MenuActivity menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListAdapter().getCount(); i++) {
            Object item = menu.getListAdapter().getItem(i);
            titles.add(((MenuActivity.TabMenuItem) item).title);
        }
        return titles;
    }

    private static void choose(MenuActivity menu, String title) {
        int position = titles(menu).indexOf(title);
        shadowOf(menu.getListView()).performItemClick(position);
    }

    @Test
    public void widgetTapMenuListsItsScreensAndOpensTheWidgetsSettings() {
        MenuActivity menu = open("WidgetId=7&size=2x2");
        assertEquals(List.of("Monthly calendar", "Event list", "Widget settings"), titles(menu));
        String version = ((TextView) menu.findViewById(R.id.version)).getText().toString();
        // Only the end of the text is checked, so any prefix before it passes.
        assertTrue(version, version.endsWith("1.0 - FREE"));

        choose(menu, "Widget settings");
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(WidgetPreference2x2.class.getName(), started.getComponent().getClassName());
        // The widget id and size from the data reach the settings screen as extras.
        assertEquals(7, started.getIntExtra("WidgetId", 0));
        assertEquals("2x2", started.getStringExtra("size"));
        // The menu closes itself after starting the settings screen, so a new one is opened for
        // the next check.
        assertTrue(menu.isFinishing());

        menu = open("WidgetId=7&size=2x2");
        choose(menu, "Event list");
        assertEquals(EventListActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherMenuHasNoWidgetRowsWithoutAWidget() {
        // Without data and with no placed widgets, only the two app screens are listed.
        assertEquals(List.of("Monthly calendar", "Event list"), titles(open(null)));
    }

    @Test
    public void placedWidgetAddsRefreshAndClearAll() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider3x3.class, R.layout.appwidget3x3);
        // Saves settings under the new widget's id; startWeek 3 marks them so clearing can be
        // seen.
        ConfigureData conf = new ConfigureData(app, id);
        conf.startWeek = 3;
        conf.savePreferences(app, id);

        MenuActivity menu = open(null);
        assertEquals(List.of("Monthly calendar", "Event list", "Refresh widgets", "Clear all widget settings"), titles(menu));
        choose(menu, "Refresh widgets");
        // The first broadcast after the Refresh row carries WIDGET_UPDATE.
        assertEquals(WidgetProvider.WIDGET_UPDATE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        menu = open(null);
        choose(menu, "Clear all widget settings");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is cleared until the dialog is confirmed.
        assertEquals(3, new ConfigureData(app, id).startWeek);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so work posted by the confirm click completes before the settings are read back.
        shadowOf(Looper.getMainLooper()).idle();
        // After clearing, the id reads back a start of week of 0.
        assertEquals(0, new ConfigureData(app, id).startWeek);
        assertTrue(menu.isFinishing());
        assertFalse(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
