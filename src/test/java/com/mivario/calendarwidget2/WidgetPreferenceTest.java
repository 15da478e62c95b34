/*
 * Starts widget configuration screens with the app widget configure action and a widget id. The
 * tests check that choices reach ConfigureData for that id only when the screen is left, and that
 * a RESULT_OK and a WIDGET_UPDATE broadcast follow a change. They also check that each widget size
 * offers its own shortcut slots. The last test runs end to end: it picks an installed app for a
 * shortcut slot, then taps that shortcut's icon on the rendered widget and sees the app start.
 */
package com.mivario.calendarwidget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WidgetPreferenceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends WidgetPreference> ActivityController<T> configure(Class<T> screen, int id) {
        // The id travels as EXTRA_APPWIDGET_ID, the extra the screens read to pick which widget's
        // store to edit.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static void choose(WidgetPreference screen, String key, String value) {
        ((ListPreference) screen.findPreference(key)).setValue(value);
    }

    @Test
    public void configureSavesChangesOnLeavingAndRedrawsWidgets() {
        ActivityController<WidgetPreference3x3> controller = configure(WidgetPreference3x3.class, 11);
        WidgetPreference3x3 screen = controller.get();
        String[] weekNames = new String[7];
        CalendarLib.getWeekName(null, weekNames);
        choose(screen, "start_week", weekNames[1]);
        // The third select_month entry is stored as offsetMonth 1, and weekday name index 1 is
        // stored as startWeek 1.
        choose(screen, "offset_month", app.getResources().getStringArray(R.array.select_month)[2]);
        choose(screen, "shortcut_action_0", ConfigureData.TAP_EVENT_LIST);
        choose(screen, "shortcut_action_2", ConfigureData.TAP_GOOGLE_CALENDAR_M);
        controller.pause().stop().destroy();

        ConfigureData saved = new ConfigureData(app, 11);
        assertEquals(1, saved.startWeek);
        assertEquals(1, saved.offsetMonth);
        assertEquals(ConfigureData.TAP_EVENT_LIST, saved.ShortCutAction[0]);
        assertEquals(ConfigureData.TAP_GOOGLE_CALENDAR_M, saved.ShortCutAction[2]);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The first broadcast the app sent is WIDGET_UPDATE, which redraws the widgets with the
        // saved settings.
        assertEquals(WidgetProvider.WIDGET_UPDATE, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void leavingWithoutAChangeSavesNothing() {
        ActivityController<WidgetPreference3x3> controller = configure(WidgetPreference3x3.class, 12);
        controller.pause().stop().destroy();
        // Version -1 means nothing was written for widget 12. The screen reports RESULT_CANCELED
        // and sends no broadcast.
        assertEquals(-1, new ConfigureData(app, 12).version);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void shortcutSlotsFollowTheSize() {
        // The base WidgetPreference screen offers only shortcut slot 0, while the 4x3 screen has
        // slot 1 and launch-app slot 7.
        WidgetPreference small = configure(WidgetPreference.class, 13).get();
        assertNotNull(small.findPreference("shortcut_action_0"));
        assertNull(small.findPreference("shortcut_action_1"));
        WidgetPreference large = configure(WidgetPreference4x3.class, 14).get();
        assertNotNull(large.findPreference("shortcut_action_1"));
        assertNotNull(large.findPreference("shortcut_launch_app_7"));
        // A 2x2 screen started with no intent extras finishes during create.
        assertTrue(Robolectric.buildActivity(WidgetPreference2x2.class).create().get().isFinishing());
    }

    @Test
    public void launchAppSlotPicksAnInstalledApp() {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        // Installs a package and then, below, a MAIN/LAUNCHER activity for it, so the app picker's
        // query lists it with the label "Notes".
        shadowOf(app.getPackageManager()).installPackage(notes);
        ComponentName main = new ComponentName(notes.packageName, notes.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Makes the picker's background loading run inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A real widget is created so that saving can redraw it and getViewFor can return its
        // view.
        int id = widgets.createWidget(WidgetProvider2x2.class, R.layout.appwidget2x2);
        ActivityController<WidgetPreference2x2> controller = configure(WidgetPreference2x2.class, id);
        WidgetPreference2x2 screen = controller.get();
        choose(screen, "shortcut_action_2", ConfigureData.TAP_LAUNCH_APP);
        Preference row = screen.findPreference("shortcut_launch_app_2");
        // The launch row is clickable only because the slot's action was set to TAP_LAUNCH_APP
        // just before. The idle then lets the picker dialog open and load its list.
        row.performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();

        AppSelectDialog picker = (AppSelectDialog) ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.grid);
        int position = -1;
        // Finds the grid position whose item has the installed package's name. If more than one
        // matches, the last one is kept.
        for (int i = 0; i < grid.getCount(); i++) {
            if (((AppSelectDialog.ImageItem) grid.getItemAtPosition(i)).packageName.equals(notes.packageName)) {
                position = i;
            }
        }
        grid.performItemClick(null, position, position);
        // The row's summary shows the picked app's label right after the tap, before anything is
        // saved.
        assertEquals("Notes", row.getSummary().toString());
        controller.pause().stop().destroy();
        // Leaving the screen saves and triggers a redraw, and idling runs it, so the widget view
        // below shows the new shortcut.
        shadowOf(Looper.getMainLooper()).idle();

        ConfigureData saved = new ConfigureData(app, id);
        assertEquals(ConfigureData.TAP_LAUNCH_APP, saved.ShortCutAction[2]);
        assertEquals(notes.packageName, saved.ShortCutLaunchApp[2]);
        View shortcut = widgets.getViewFor(id).findViewById(R.id.sv_icon2);
        assertEquals(View.VISIBLE, shortcut.getVisibility());
        shortcut.performClick();
        // Clicking the now-visible sv_icon2 starts the installed app's launcher activity.
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
