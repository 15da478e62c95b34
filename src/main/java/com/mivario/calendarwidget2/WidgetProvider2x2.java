/*
 * Renders a 2x2 calendar home-screen widget and its shortcut row. buildUpdate fills a RemoteViews
 * layout with an optional background image, a calendar bitmap from getCalendarImg2x2, a tap
 * action, and the shortcut icons from set2ndView, then hands the result to the AppWidgetManager.
 * The bitmap is drawn on a density-scaled canvas. CalendarLib first fills a 42-cell grid and an
 * event list. Event marks go down first, then day digits, week numbers and a date header are drawn
 * over them. set2ndView takes its slot count from getWidgetSize(), so an override that returns
 * "3x3" or "4x3" gets more shortcut slots from the same code.
 */
package com.mivario.calendarwidget2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Widget provider for the 2x2 size; getWidgetSize() is the only hook that makes the shared
 * set2ndView logic behave as 2x2.
 */
public class WidgetProvider2x2 extends WidgetProvider{
    final static long SEARCH_DURATION = 604800000L; /* 1week (msec) */
    final static long UPDATE_NO_EVENTS = 6 * 60 * 60 * 1000L; /* 6hour (msec) */
    public String getWidgetSize() {
        return "2x2";
    }

    /** ウィジェット作成 */
    public void buildUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ConfigureData confDat) {
        // Build the widget update
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget2x2);

        // 背景
        int bgResID = confDat.getBackgroundResID();
        // A resource id of 0 or less means no background was configured, so the image view is
        // hidden rather than left showing a stale image.
        if(bgResID > 0){
            views.setImageViewResource(R.id.background, bgResID);
            views.setViewVisibility(R.id.background, View.VISIBLE);
        }else views.setViewVisibility(R.id.background, View.INVISIBLE);

        /* create 2x2 bitmap. */
        Bitmap bmp = WidgetProvider2x2.getCalendarImg2x2(context, confDat);
        // The whole calendar is sent as one bitmap, so every redraw rebuilds and re-sends the full
        // image.
        views.setImageViewBitmap(R.id.calendar, bmp);
        /* select action by tap on calendar */
        PendingIntent pendingIntent = getTapActionIntent(context, confDat, appWidgetId);
        // With no tap action, no click handler is set on the calendar area at all.
        if( pendingIntent!=null )views.setOnClickPendingIntent( R.id.calendar_view, pendingIntent );

        // set 2nd view
        set2ndView(context, views, appWidgetId, confDat);

        /* Tell the widget manager */
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /** 2ndView設定 */
    public void set2ndView(Context context, RemoteViews views, int appWidgetId, ConfigureData confDat) {
        // 背景
        int bgResID = confDat.getBackgroundResID();
        // Uses the same background rule as buildUpdate, so the shortcut view matches the calendar
        // view.
        if(bgResID > 0){
            views.setImageViewResource(R.id.sv_background, bgResID);
            views.setViewVisibility(R.id.sv_background, View.VISIBLE);
        }else views.setViewVisibility(R.id.sv_background, View.INVISIBLE);

        // Counts how many shortcut slots end up visible; if none do, the whole second view is
        // hidden at the end.
        int fVisible = 0;
        // Slot count by size: 3 by default (2x2), 5 for "3x3", 7 for "4x3". Any other size string
        // falls back to 3.
        int count = 3;
        String size = getWidgetSize();
        if(size.equals("3x3"))count = 5;
        else if(size.equals("4x3"))count = 7;

        // Each pass maps slot i to icon view sv_icon(i+1). Indices from 6 up all land on sv_icon7,
        // which is only reached when count is 7.
        for(int i = 0; i < count; i++){
            int viewId;
            if(i == 0)viewId = R.id.sv_icon1;
            else if(i == 1)viewId = R.id.sv_icon2;
            else if(i == 2)viewId = R.id.sv_icon3;
            else if(i == 3)viewId = R.id.sv_icon4;
            else if(i == 4)viewId = R.id.sv_icon5;
            else if(i == 5)viewId = R.id.sv_icon6;
            else viewId = R.id.sv_icon7;
            PendingIntent pendingIntent;
            Intent intent = null;
            // Slot i reads entry i+1 of the action array, so entry 0 is never read by this loop.
            String action = confDat.ShortCutAction[i + 1];
            // Each branch must either show the view with an icon and a click intent, or set it to
            // GONE, so that icons from an earlier configuration do not linger.
            if(ConfigureData.TAP_WIDGETSETTING.equals(action)) {
                // 設定
                if(this.getWidgetSize().equals("2x2")){
                    intent = new Intent( context, WidgetPreference2x2.class);
                    // The data Uri carries the widget id and size. All PendingIntents here use
                    // request code 0, so this distinct data is what keeps the intents of different
                    // widgets from replacing each other under FLAG_UPDATE_CURRENT.
                    intent.setData( Uri.parse( "WidgetId=" + appWidgetId + "&size="+size ) );
                }else if(this.getWidgetSize().equals("3x3")){
                    intent = new Intent( context, WidgetPreference3x3.class);
                    intent.setData( Uri.parse( "WidgetId=" + appWidgetId + "&size="+size ) );
                }else if(this.getWidgetSize().equals("4x3")){
                    intent = new Intent( context, WidgetPreference4x3.class);
                    intent.setData( Uri.parse( "WidgetId=" + appWidgetId + "&size="+size ) );
                }
                // If the size string matched none of the three preference screens, no intent
                // exists and the slot is hidden.
                if(intent != null){
                    pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(viewId, pendingIntent);
                    views.setImageViewResource(viewId, R.drawable.menu_preference);
                    views.setViewVisibility(viewId, View.VISIBLE);
                    fVisible++;
                }else views.setViewVisibility(viewId, View.GONE);
            }else if(ConfigureData.TAP_MONTHLY_CALENDAR.equals(action)) {
                // 月カレンダー
                intent = new Intent( context, MonthlyCalendarActivity.class );
                intent.setData(Uri.parse( "WidgetId=" + appWidgetId + "&size="+size ) );
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(viewId, pendingIntent);
                views.setImageViewResource(viewId, R.drawable.menu_month);
                views.setViewVisibility(viewId, View.VISIBLE);
                fVisible++;
            }else if(ConfigureData.TAP_EVENT_LIST.equals(action)) {
                // イベントリスト
                intent = new Intent( context, EventListActivity.class );
                intent.setData(Uri.parse( "WidgetId=" + appWidgetId + "&size="+size ) );
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(viewId, pendingIntent);
                views.setImageViewResource(viewId, R.drawable.menu_agenda);
                views.setViewVisibility(viewId, View.VISIBLE);
                fVisible++;
            }else if(ConfigureData.TAP_LAUNCH_APP.equals(action)) {
                // アプリ起動
                String pkgName = confDat.ShortCutLaunchApp[i + 1];
                PackageManager pm = context.getPackageManager();
                // A null or empty package name, or a package with no launch activity, leaves
                // intent null and hides the slot.
                if(pkgName != null && !pkgName.equals(""))intent = pm.getLaunchIntentForPackage(pkgName);
                else intent = null;
                if(intent != null){
                    pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The icon may be null if the package disappeared between the two lookups; the
                    // view is still made visible.
                    views.setImageViewBitmap(viewId, this.getApplicationIcon(pm, pkgName));
                    views.setOnClickPendingIntent(viewId, pendingIntent);
                    views.setViewVisibility(viewId, View.VISIBLE);
                    fVisible++;
                }else views.setViewVisibility(viewId, View.GONE);
            }else if(ConfigureData.TAP_GOOGLE_CALENDAR_M.equals(action)) {
                // GoogleCalendar起動
                PackageManager pm = context.getPackageManager();
                // Up to three calendar package names are tried in order, and the first one that
                // has a launch intent supplies the icon.
                intent = pm.getLaunchIntentForPackage("com.google.android.calendar");
                if(intent == null)intent = pm.getLaunchIntentForPackage("com.android.calendar");
                if(intent == null)intent = pm.getLaunchIntentForPackage("jp.co.sharp.android.scheduler");
                if(intent != null){
                    views.setImageViewBitmap(viewId, this.getApplicationIcon(pm, intent.getComponent().getPackageName()));
                    views.setViewVisibility(viewId, View.VISIBLE);
                    // The found intent is used only for its icon. The tap goes to
                    // CalendarLauncher, which gets the widget id and size.
                    intent = new Intent( context, CalendarLauncher.class );
                    intent.setData(Uri.parse( "WidgetId=" + appWidgetId + "&size="+size ) );
                    pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(viewId, pendingIntent);
                    fVisible++;
                }else views.setViewVisibility(viewId, View.GONE);
            }else{
                // 何もしない
                views.setViewVisibility(viewId, View.GONE);
            }
        }
        // INVISIBLE rather than GONE keeps the second view's space in the layout even when it has
        // no icons.
        views.setViewVisibility(R.id.second_view, (fVisible != 0 ? View.VISIBLE : View.INVISIBLE));
    }

    /*--------------------------------------------------------------------------*/
    /** カレンダーの描画 */
    public static Bitmap getCalendarImg2x2(Context context, ConfigureData confDat){
        // Every size below is in density units times d. For example, with d = 1.5 the bitmap is
        // (int)219 = 219 px square.
        float d = WidgetProvider.getDensity();
        Resources res = context.getResources();

        /* drawing area */
        Bitmap calendarBmp = Bitmap.createBitmap((int)(146 * d), (int)(146 * d), Bitmap.Config.ARGB_4444);
        // ARGB_4444 halves memory compared with ARGB_8888, but stores only 16 levels per channel,
        // which affects colours and the anti-aliasing.
        Canvas canvas = new Canvas(calendarBmp);

        /* font */
        Typeface fontDroidSans;
        Typeface fontDroidSansBold;
        Typeface fontDroidSerifBoldItalic;
        // The built-in setting loads three bundled font files from assets on every redraw.
        // Otherwise system typefaces of matching style are used.
        if( confDat.fBuiltinFont ){
            fontDroidSans      = Typeface.createFromAsset(res.getAssets(), "font/DroidSans.ttf");
            fontDroidSansBold  = Typeface.createFromAsset(res.getAssets(), "font/DroidSans-Bold.ttf");
            fontDroidSerifBoldItalic  = Typeface.createFromAsset(res.getAssets(), "font/DroidSerif-BoldItalic.ttf");
        }else{
            fontDroidSans       = Typeface.DEFAULT;
            fontDroidSansBold   = Typeface.DEFAULT_BOLD;
            fontDroidSerifBoldItalic  = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
        }

        /* paint classes */
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Paint paint_f1 = new Paint();
        paint_f1.setAntiAlias(true);
        paint_f1.setShadowLayer(1, 1, 1, 0xff000000);
        paint_f1.setAlpha(255);
        paint_f1.setTypeface(fontDroidSansBold);
        paint_f1.setTextSize(14 * d);
        // Ascent is negative, so later drawing at sy - f1_high puts the text baseline one ascent
        // below the cell top.
        int f1_high = paint_f1.getFontMetricsInt().ascent;
        // The decrement makes the ascent more negative, which moves digits drawn at sy - f1_high
        // one pixel further down when the density is above 1.
        if( d>1.f)f1_high--;        // one pixel higher on high-density screens

        Paint paint_f2 = new Paint();
        paint_f2.setAntiAlias(true);
        paint_f2.setShadowLayer(1, 1, 1, 0xff000000);
        paint_f2.setAlpha(255);
        paint_f2.setTypeface(fontDroidSans);
        paint_f2.setTextSize(11 * d);
        int f2_high = paint_f2.getFontMetricsInt().ascent;

        /* etc */
        int[] data = new int[42];
        int[] fontColor = new int[42];
        int[] fontShadow = new int[42];

        // data2[0] records whether a cell already has a frame or fill, and data2[1] whether it
        // already has an underline. The first event to claim a cell wins.
        int[][] data2 = new int[2][42];        /* event display area */
        int[] WeekNumber = new int[6];

        // parseDay fills the 42-cell grid (6 weeks x 7 days) and WeekNumber, and returns the time
        // of the first cell. The low byte of each cell is the day (0 = blank cell), F_TODAY
        // marks today and F_OTHER_M a day of another month.
        Long startTime = CalendarLib.parseDay(data, WeekNumber, confDat.offsetMonth, confDat.startWeek, confDat.weekNumber, confDat.fFillSpace, confDat.fEarlyDisplay);
        // Six weeks of milliseconds: 7 * 24 * 3600 is 604800 as an int, and then multiplying by
        // 1000L promotes the result to long. The end is startTime + 3,628,800,000 ms.
        Long endTime = startTime + (7 * 24 * 3600 * 1000L) * 6;

        /* get events */
        ArrayList<EventData> events = new ArrayList<EventData>();
        // Events from the included-events resource are added before calendar events, so they come
        // first in the list and win any cell both kinds claim.
        CalendarLib.parseIncEvents(confDat.getIncludeEventResID(), events, startTime, endTime, context);
        if( confDat.fShowCalendarEvent)
            CalendarLib.parseEvents(confDat, events, startTime, endTime, context);

        /* ===== draw header ===== */
        paint.setTypeface(fontDroidSansBold);
        paint.setTextSize(14 * d);
        int digitH = paint.getFontMetricsInt().ascent;
        paint.setShadowLayer(0, 0, 0, 0);

        /* ===== draw week ===== */
        int p = 0, xx, yy;

        // Grid geometry: the first cell starts at (dsx, dsy), and each cell is ax wide and ay
        // tall. Values are truncated to whole pixels, so at d = 1.5 ax is 28, not 28.5.
        int dsx = (int)(8 * d);         //text pos.
        int dsy = (int)(31 * d);
        int ax = (int)(19  * d);
        int ay = (int)(18  * d);
        // A week-number column shifts the grid right to 17d and narrows the cells to 18d, so 17 +
        // 7 * 18 = 143 still fits inside the 146 width.
        if( confDat.weekNumber != 0){
            dsx = (int)(17  * d);
            ax = (int)(18  * d);
        }
        // Weekday index of the current column. It selects the per-weekday colour and wraps back to
        // startWeek at each row.
        int week = confDat.startWeek;

        /* ===== draw events at day cells ===== */
        float sx, sy;
        Arrays.fill(fontColor, 0);
        Arrays.fill(fontShadow, 0);
        Arrays.fill(data2[0], 0);
        Arrays.fill(data2[1], 0);
        // All event marks are painted before the day digits, so the digits always sit on top of
        // frames, fills and underlines.
        for( EventData e : events ){
            if( e.type == 1 ){
                /* text color */
                for( int i = e.startDay ; i <= e.endDay ; i++ ){
                    // data[i] > 0 skips blank cells and indices outside the grid, since the
                    // event's day range may start before cell 0 or run past cell 41.
                    if(i >= 0 && i < 42 && data[i] > 0 ){
                        // Only the first event that colours a given day sets its colour; later
                        // type-1 events for the same cell are ignored.
                        if( fontColor[i] == 0 ){
                            fontColor[i] = e.color;
                            fontShadow[i] = e.shadow;
                        }
                    }
                }
            }else if(e.type == 2 || e.type == 3) {
                /* frame (2) or filled cell (3) */
                paint.setColor( e.color );
                paint.setShadowLayer(0, 0, 0, 0);
                // Types 2 and 3 share the data2[0] slot, so a cell gets either a frame or a fill,
                // whichever event comes first.
                if( e.type == 2 ){
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2 * d);
                }
                else {
                    paint.setStyle(Paint.Style.FILL);
                }
                for( int i = e.startDay ; i <= e.endDay ; i++ ){
                    if(i >= 0 && i < 42 && data[i] > 0 ){
                        if(data2[0][i] == 0 ){
                            data2[0][i]++;
                            // Cell index to position: for example i = 15 gives column 1, row 2, so
                            // sx = 19d + 8d = 27d and sy = 36d + 31d = 67d without week numbers.
                            xx = i % 7;
                            yy = i / 7;

                            sx = xx*ax + dsx;
                            sy = yy*ay + dsy;
                            // The rectangle is inset by 1 px on each side so adjacent cells' marks
                            // do not touch.
                            canvas.drawRoundRect(new RectF(1+sx, 1+sy, sx+ax-1, sy+ay-1), 2 * d, 2 * d, paint);
                        }
                    }
                }
            }else if( e.type == 4 ){
                /* under line */
                paint.setColor( e.color );
                paint.setShadowLayer(0, 0, 0, 0);
                paint.setStyle(Paint.Style.FILL);
                for( int i = e.startDay ; i <= e.endDay ; i++ ){
                    if(i >= 0 && i < 42 && data[i] > 0 ){
                        if(data2[1][i] == 0 ){
                            data2[1][i]++;
                            xx = i % 7;
                            yy = i / 7;
                            sx = xx*ax + dsx;
                            sy = yy*ay + dsy;
                            // The underline is a 2d-high bar placed from 3d to 1d above the cell
                            // bottom, across the full cell width.
                            canvas.drawRect(new RectF(sx, sy+ay-3*d, sx+ax, sy+ay-1*d), paint);
                        }
                    }
                }
            }
        }

        for( yy=0 ; yy<6 ; yy++ ){
            sy = yy * ay + dsy;         //pos
            for( xx=0 ; xx<7 ; xx++ ){
                sx = xx * ax + dsx;

                // Only the low byte holds the day. Flag bits above it are tested separately below.
                int date = data[p] & 0xff;       //day
                if(date == 0){
                    /* ---- space ---- */
                    paint.setColor( confDat.cr_space );
                    paint.setShadowLayer(d, d, d, confDat.cr_space_shadow);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(ax/2 + sx - 1*d, sy+6*d, ax/2 + sx + 1*d, sy+8*d, paint);
                }else{
                    // Today's highlight is drawn after the event marks, so it covers any fill on
                    // the same cell. It is 1d wider than a normal cell.
                    if( ( data[p] & CalendarLib.F_TODAY) != 0){
                        /* ---- 本日 ---- */
                        paint.setColor( confDat.cr_today );
                        paint.setShadowLayer(0, 0, 0, 0);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRoundRect(new RectF(sx, sy, sx + ax + d, sy + ay), 2*d, 2*d, paint);
                    }

                    boolean fOtherM;
                    if( ( data[p] & CalendarLib.F_OTHER_M) != 0){
                        fOtherM = true;
                    }else{
                        fOtherM = false;
                    }
                    int color = confDat.cr_week[week];
                    int shadow = confDat.cr_week_shadow[week];

                    /* もし、イベントによる色指定があれば、その色にする */
                    if( fontColor[p] != 0)color = fontColor[p];
                    if( fontShadow[p] != 0)shadow = fontShadow[p];

                    //色＆影
                    if( fOtherM ){


                        // Days of other months use the smaller 11d font and are shifted down 2d so
                        // they read as secondary.
                        paint_f2.setColor( color );
                        if( shadow != 0 )paint_f2.setShadowLayer(d, d, d, shadow);
                        else paint_f2.setShadowLayer(0, 0, 0, 0);
                        // Two-digit days are drawn one digit at a time at fixed offsets, giving
                        // steady spacing in every cell. For example, 23 draws "2" at sx+3d and "3"
                        // at sx+9d.
                        if( date >= 10 ){
                            canvas.drawText("" + (date/10), sx+3*d, sy-f2_high+2*d, paint_f2);
                            canvas.drawText("" + (date%10), sx+9*d, sy-f2_high+2*d, paint_f2);
                        }else{
                            canvas.drawText("" + date, sx + 7*d, sy - f2_high + 2*d, paint_f2);
                        }

                    }else{
                        if( shadow !=0 )paint_f1.setShadowLayer(d, d, d, shadow);
                        else paint_f1.setShadowLayer(0, 0, 0, 0);
                        paint_f1.setColor( color );

                        /* 日付を描く */
                        if( date>=10 ){
                            // Same split for the main 14d font. Day 23 draws "2" at sx+2d and "3"
                            // at sx+9d, and a single digit goes at sx+6d.
                            canvas.drawText(""+(date/10), sx+2*d, sy-f1_high, paint_f1);
                            canvas.drawText(""+(date%10), sx+9*d, sy-f1_high, paint_f1);
                        }else{
                            canvas.drawText(""+date, sx+6*d, sy-f1_high, paint_f1);
                        }
                    }
                }
                // p walks the 42 cells in row order, and is reused later as the format-token
                // index.
                p++;
                // 42 is a multiple of 7, so each row starts again at startWeek. For example,
                // startWeek 6 gives column colours 6,0,1,2,3,4,5.
                week++; if(week >= 7)week %= 7;
            }
        }

        /* ===== 週番号 ===== */
        if( confDat.weekNumber != 0 ){
            paint.setTextSize(11 * d);
            paint.setTypeface(fontDroidSansBold);
            digitH = paint.getFontMetricsInt().ascent;
            paint.setShadowLayer(0, 0, 0, 0);
            paint.setStyle(Paint.Style.FILL);

            // Switches the geometry to the narrow left column: x = 2d, 2d lower than the grid, and
            // 14d wide for centring.
            dsx = (int)(2 * d);
            dsy += (int)(2 * d);
            ax = (int)(14 * d);

            // Rows 0 to 3 always get a number. Rows 4 and 5 get one only while their first cell
            // holds a day, and the loop stops at the first row that fails.
            for( yy=0 ; yy<6 && ( yy <= 3 || (data[yy*7] & 0xff)!= 0 ) ; yy++){
                sy = yy * ay + dsy;

                paint.setColor( confDat.cr_weeknum_shadow );
                // A 14d x 11d rounded badge sits behind each week number, drawn in the week-number
                // shadow colour.
                canvas.drawRoundRect(new RectF(dsx, sy + d, dsx + (14 * d), sy + (12 * d)), 2 * d, 2 * d, paint);

                // Subtracting the negative ascent turns the badge top into a text baseline, and
                // the extra 1d nudges it down.
                sy -= digitH;
                sy += 1*d;
                paint.setColor( confDat.cr_weeknum );

                /* draw week number */
                int aw;
                int tmp = WeekNumber[yy];
                // The number is centred in the 14d column by measuring one or two zeros. For
                // example, if "00" measures 12 px with ax 21, aw is 4.
                if( tmp > 9){
                    aw = (int)((ax-paint.measureText("00")) / 2);
                }else{
                    aw = (int)((ax-paint.measureText("0")) / 2);
                }
                canvas.drawText("" + WeekNumber[yy], dsx + aw, sy, paint);
            }
        }

        /* ===== draw dateFormat ===== */
        Calendar cal = Calendar.getInstance();
        // The header shows the displayed month, which is now shifted by offsetMonth. The day and
        // weekday parts therefore come from the current date plus that shift.
        cal.add(Calendar.MONTH, confDat.offsetMonth);
        Locale loc = confDat.getLocale();
        SimpleDateFormat sdf;
        // The empty pattern is only a placeholder; applyPattern is called before every format call
        // below.
        if(loc != null)sdf = new SimpleDateFormat("",loc);
        else sdf = new SimpleDateFormat();
        String[] format = WidgetProvider.getDateFormat(context, confDat.dateFormat);

        /* draw second line */
        paint.setColor(confDat.cr_line);
        paint.setShadowLayer(1*d, 2*d, 2*d, confDat.cr_line_shadow);
        paint.setStyle(Paint.Style.FILL);
        // The header underline runs from 8d to 140d at y 23d to 25d. It is drawn before the text,
        // so the text sits on top.
        canvas.drawRect(8*d, 23*d, 140*d, 25*d, paint);

        String temp;
        Date time =  cal.getTime();     //時間指定
        paint.setTypeface(fontDroidSerifBoldItalic);
        // sx is a pen position that each token advances by its measured width, so tokens are laid
        // out left to right in the order getDateFormat returns them.
        sx=8*d;
        for(p=0;p<format.length;p++){
            // Tokens are told apart only by their first character. Empty tokens and tokens
            // starting with anything other than d, y or M draw nothing.
            if( format[p].length()>0 ){
                if( format[p].charAt(0)=='d' ){
                    /* day */
                    if(confDat.offsetMonth == 0){
                        sdf.applyPattern("d");
                        temp = sdf.format(time);
                        paint.setColor( confDat.cr_day );
                        paint.setShadowLayer(d, d, d, confDat.cr_day_shadow);
                        paint.setTextSize(24 * d);
                        canvas.drawText(temp, sx, 25*d, paint);
                        // The 2d gap separates the large day number from the smaller weekday in
                        // parentheses.
                        sx += paint.measureText(temp) + 2*d;

                        sdf.applyPattern("EEE");
                        temp = "(" + sdf.format(time) + ")  ";
                        paint.setTextSize(12 * d);
                        canvas.drawText(temp, sx, 23*d, paint);
                        sx += paint.measureText(temp);
                    }
                }else
                if( format[p].charAt(0)=='y' ){
                    /* year */
                    sdf.applyPattern("yyyy");
                    temp = sdf.format(time) + ".";
                    paint.setColor( confDat.cr_yearmonth );
                    paint.setShadowLayer(d, d, d, confDat.cr_yearmonth_shadow);
                    paint.setTextSize(13 * d);
                    canvas.drawText(temp, sx, 23*d, paint);
                    sx += paint.measureText(temp);
                }else
                if( format[p].charAt(0)=='M' ){
                    /* month */
                    if( format[p].length() <= 2 ){
                        sdf.applyPattern("M");
                        temp = sdf.format(time) + ".";
                    }else{
                        sdf.applyPattern("MMM");
                        temp = sdf.format(cal.getTime());
                        if( temp.charAt(temp.length()-1) != '.' )temp += ".";
                    }
                    paint.setColor( confDat.cr_yearmonth );
                    paint.setShadowLayer(d, d, d, confDat.cr_yearmonth_shadow);
                    paint.setTextSize(14 * d);
                    canvas.drawText(temp, sx, 23*d, paint);
                    sx += paint.measureText(temp);
                }
            }
        }

        return calendarBmp;

    }
    static long convertUtcToLocal(Time recycle, long utcTime) {
        // Passing null is allowed; a fresh Time is then created, so callers can skip supplying a
        // reusable one.
        if(recycle == null)recycle = new Time();
        // The instant is first broken into fields as UTC wall-clock time.
        recycle.timezone = Time.TIMEZONE_UTC;
        recycle.set(utcTime);

        // Swapping in the default time zone keeps those same fields but reinterprets them as
        // local. For example, 00:00 UTC in a UTC+9 zone yields the millis of 00:00 local, 9 hours
        // earlier. normalize(true) ignores the stored DST flag when recomputing.
        recycle.timezone = TimeZone.getDefault().getID();
        return recycle.normalize(true);
    }
    public Bitmap getApplicationIcon(PackageManager packageManager, String packageName){
        Bitmap icon = null;
        try{
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            Drawable drawable = applicationInfo.loadIcon(packageManager);
            if(drawable instanceof BitmapDrawable)icon = ((BitmapDrawable)drawable).getBitmap();
            else if(drawable != null){
                // A non-bitmap drawable is rasterised at its intrinsic size into an ARGB_8888
                // bitmap, so it can be scaled like one.
                icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
                drawable.draw(new Canvas(icon));
            }
            if (icon != null) {
                int width = icon.getWidth();
                int height = icon.getHeight();

                // Both axes are scaled by 42/48 = 0.875, so a 48x48 icon becomes 42x42 and a 96x96
                // one becomes 84x84.
                float scaleWidth = 42f / 48f;
                float scaleHeight = 42f / 48f;
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                icon = Bitmap.createBitmap(icon, 0, 0, width, height, matrix, true);
            }
        }catch(PackageManager.NameNotFoundException e){
            // An uninstalled package only logs the exception, and the method returns null.
            e.printStackTrace();
        }
        return icon;
    }
}
