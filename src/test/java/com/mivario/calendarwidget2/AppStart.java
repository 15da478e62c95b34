/*
 * Renders the app's widgets and screens to PNG files under Robolectric with native graphics, after
 * seeding the calendar provider. The single test first registers and fills the provider. It then
 * creates one widget per provider class and draws its view. After that it builds each activity
 * through setup, lets the main looper run, and draws its decor view. draw and save serve every
 * step, and the executor override makes background loads finish before anything is drawn.
 */
package com.mivario.calendarwidget2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * The start: Robolectric stands in for Android as the host. It does the host's part (the device's
 * calendar with one calendar and two events, one widget of each size, the launcher and the screens
 * a user opens) and writes each screen to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Relative to the working directory of the test run; start creates it with mkdirs before the
     * first save.
     */
    private final File dir = new File("target/start");

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        // Runs AsyncTask work on the calling thread, so data loaded in the background is already
        // in the views when they are drawn.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CalendarRows.register();
        int calendar = CalendarRows.addCalendar("Personal", 0xff3070c0, true, true);
        long now = System.currentTimeMillis();
        // A timed one-hour event two days after the current time.
        CalendarRows.addEvent(calendar, "Dentist", now + 2 * CalendarRows.DAY, now + 2 * CalendarRows.DAY + 3600000L, false);
        Calendar holiday = Calendar.getInstance();
        holiday.add(Calendar.DATE, 10);
        // Ten days ahead, stored the way the device stores all-day rows.
        CalendarRows.addAllDayEvent(calendar, "Trip", holiday);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id2x1 = widgets.createWidget(WidgetProvider.class, R.layout.appwidget2x1);
        View port = widgets.getViewFor(id2x1);
        Bitmap portrait = draw(port);
        // Swapping which calendar view is visible on the same widget view gives the landscape
        // render without placing a second widget.
        port.findViewById(R.id.calendar_port).setVisibility(View.GONE);
        port.findViewById(R.id.calendar_land).setVisibility(View.VISIBLE);
        Bitmap landscape = draw(port);
        // Stacks the two renders: the width is the wider of the two and the height their sum, with
        // landscape drawn directly under portrait.
        Bitmap both = Bitmap.createBitmap(Math.max(portrait.getWidth(), landscape.getWidth()),
                portrait.getHeight() + landscape.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(both);
        // Same fill as draw uses, so any strip beside the narrower render matches the renders' own
        // background.
        canvas.drawColor(0xff202020);
        canvas.drawBitmap(portrait, 0, 0, null);
        canvas.drawBitmap(landscape, 0, portrait.getHeight(), null);
        save(both, "widget2x1.png");
        save(draw(widgets.getViewFor(widgets.createWidget(WidgetProvider2x2.class, R.layout.appwidget2x2))), "widget2x2.png");
        save(draw(widgets.getViewFor(widgets.createWidget(WidgetProvider3x3.class, R.layout.appwidget3x3))), "widget3x3.png");
        int id4x3 = widgets.createWidget(WidgetProvider4x3.class, R.layout.appwidget4x3);
        save(draw(widgets.getViewFor(id4x3)), "widget4x3.png");

        // Points the settings screen at the placed 4x3 widget through the standard widget-id
        // extra.
        Intent settings = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id4x3);
        screen(Robolectric.buildActivity(WidgetPreference4x3.class, settings).setup().get(), "widget-settings.png");
        screen(Robolectric.buildActivity(MonthlyCalendarActivity.class).setup().get(), "monthly.png");
        screen(Robolectric.buildActivity(EventListActivity.class).setup().get(), "events.png");

        // Launcher-style intent with no data, the way the menu opens from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        screen(Robolectric.buildActivity(MenuActivity.class, launcher).setup().get(), "menu.png");
    }

    private void screen(Activity activity, String name) throws Exception {
        // Drains queued main-thread work, such as posted list updates, before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        save(draw(activity.getWindow().getDecorView()), name);
    }

    private static Bitmap draw(View view) {
        // A view never laid out, or one that asked for a new layout, is measured unconstrained and
        // laid out at its natural size; otherwise its current bounds are used.
        if (view.getWidth() == 0 || view.isLayoutRequested()) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Dark fill first so transparent parts of a widget show against a fixed colour.
        canvas.drawColor(0xff202020);
        view.draw(canvas);
        return bitmap;
    }

    private void save(Bitmap bitmap, String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
