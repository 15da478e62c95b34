/*
 * Draws a 3x3 home-screen calendar and pushes it to the widget. buildUpdate builds the
 * RemoteViews, sets an optional background, places the bitmap from getCalendarImg3x3 and attaches
 * a tap intent. getCalendarImg3x3 paints one canvas in a fixed order: today's highlight, event
 * marks, day numbers, optional week numbers, then the year/month header. A 42-entry cell array
 * from CalendarLib.parseDay drives the 6-by-7 grid, and events from CalendarLib are queried for
 * the same 42-day span. Later layers paint over earlier ones, so reordering the steps changes what
 * stays visible.
 */
package com.mivario.calendarwidget2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Takes its density, tap-intent, second-view and date-format helpers from its superclasses and
 * supplies its own layout and larger bitmap.
 */
public class WidgetProvider3x3 extends WidgetProvider2x2 {
	@Override
    public String getWidgetSize() {
    	return "3x3";
    }
	
	/**
	 * Sorts events by ascending type. Collections.sort is stable, so events of equal type keep
	 * CalendarLib's order, and bars (type 4) are drawn after and over the boxes (types 2 and 3).
	 */
	protected static class EventsComparator implements Comparator<EventData>{
		@Override
		public int compare(EventData o1, EventData o2) {
			return o1.type - o2.type;
		}		
	}
	
	/**
	 * Builds and sends the complete update for a single widget instance.
	 */
	@Override
	public void buildUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ConfigureData confDat) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget3x3);
    	int bgResID = confDat.getBackgroundResID();
    	// An ID of 0 or less means no background; INVISIBLE hides the image but keeps its space in
    	// the layout.
    	if (bgResID > 0) {
    		views.setImageViewResource(R.id.background, bgResID);
    		views.setViewVisibility(R.id.background, View.VISIBLE);
    	} else {
    		views.setViewVisibility(R.id.background, View.INVISIBLE);
    	}

    	Bitmap bmp = getCalendarImg3x3(context, confDat);

    	views.setImageViewBitmap(R.id.calendar, bmp);
    	PendingIntent pit = getTapActionIntent(context, confDat, appWidgetId);
        // With no tap intent the calendar view gets no click handler.
        if (pit != null)
        	views.setOnClickPendingIntent(R.id.calendar_view, pit);
        set2ndView(context, views, appWidgetId, confDat);
    	// Tell the AppWidgetManager to perform an update on the current app widget
    	appWidgetManager.updateAppWidget(appWidgetId, views);
    }

	/**
	 * Returns a new bitmap 220 dp square, so 440x440 pixels at density 2. Fonts are created anew
	 * on every call.
	 */
	static public Bitmap getCalendarImg3x3(Context context, ConfigureData confDat){
    	final float density = getDensity();
    	Resources res = context.getResources();

    	Bitmap calendarBmp = Bitmap.createBitmap((int)(220*density), (int)(220*density), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(calendarBmp);

        Typeface fontDroidSans, fontDroidSansBold, fontDroidSerifBoldItalic;
        // Chooses between the bundled asset fonts and the closest system faces.
        if (confDat.fBuiltinFont) {
            fontDroidSans = Typeface.createFromAsset(res.getAssets(), "font/DroidSans.ttf");
            fontDroidSansBold = Typeface.createFromAsset(res.getAssets(), "font/DroidSans-Bold.ttf");
            fontDroidSerifBoldItalic = Typeface.createFromAsset(res.getAssets(), "font/DroidSerif-BoldItalic.ttf");
        } else {
            fontDroidSans = Typeface.DEFAULT;
            fontDroidSansBold = Typeface.DEFAULT_BOLD;
            fontDroidSerifBoldItalic = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Paint boldDayPaint = new Paint();
        boldDayPaint.setAntiAlias(true);
    	boldDayPaint.setShadowLayer(1, 1, 1, 0xff000000);
    	boldDayPaint.setAlpha(0xff);
    	boldDayPaint.setTypeface(fontDroidSansBold);
    	boldDayPaint.setTextSize(18*density);

    	Paint dayPaint = new Paint();
        dayPaint.setAntiAlias(true);
    	dayPaint.setShadowLayer(1, 1, 1, 0xff000000);
    	dayPaint.setAlpha(0xff);
    	dayPaint.setTypeface(fontDroidSans);
    	dayPaint.setTextSize(15*density);

    	// One entry per grid cell. The low byte of data is the day of month (0 for an empty cell),
    	// and other bits carry flags such as F_TODAY and F_OTHER_M. In fontColor and fontShadow, 0
    	// means no override. marks[0] counts the boxes in a cell, and marks[1] is a bitmask of the
    	// bar lanes in use.
    	int data[] = new int[42];
    	int fontColor[] = new int [42];
    	int fontShadow[] = new int[42];
    	int marks[][] = new int[2][42];

    	int WeekNumber[] = new int[6];
    	// parseDay fills data and WeekNumber and returns the first cell's time in ms, which is the
    	// lower bound for the event queries.
    	Long startTime = CalendarLib.parseDay(data, WeekNumber, confDat.offsetMonth, confDat.startWeek, confDat.weekNumber, confDat.fFillSpace, confDat.fEarlyDisplay);
        // 42 days is 42*86,400,000 = 3,628,800,000 ms, which is beyond int range, hence the 42L
        // literal.
        Long endTime = startTime + 42L*24*60*60*1000;

    	ArrayList<EventData> events = new ArrayList<EventData>();
    	CalendarLib.parseIncEvents(confDat.getIncludeEventResID(), events, startTime, endTime, context);
        if (confDat.fShowCalendarEvent) CalendarLib.parseEvents(confDat, events, startTime, endTime, context);

    	paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    	paint.setTextSize(18*density);
    	paint.setShadowLayer(1 * density, 1 * density, 1 * density, 0xff000000);

    	// Draw days
        int dsx = (int)(16 * density);
        // The grid top is 42 dp: the header line at 26 dp plus 16 dp.
        int dsy = (int)(26 * density + 16 * density);
        // Cells are 27x29 dp. With the 16 dp margin, the grid ends at 16+7*27 = 205 dp; shifted to
        // 24 dp, it ends at 213 dp, still inside 220.
        int ax = (int)(27 * density);
        int ay = (int)(29 * density);
        int barH = (int)(4*density);
        if (confDat.weekNumber != 0)
        	dsx = (int)(24 * density);
        // Ascent is negative, so the baseline sy - txtH lies one ascent below sy and the digits'
        // tops sit near the cell top.
        int txtH =  boldDayPaint.getFontMetricsInt().ascent;
        // Offsets that center a one- or two-digit number in a cell. They are measured with the
        // bold paint and also used for the smaller regular face.
        int ax1 = (int)((ax - boldDayPaint.measureText("0"))/2.0f);
        int ax2 = (int)((ax - boldDayPaint.measureText("00"))/2.0f);

        int i, j, w, p;
        p = 0;
        w = confDat.startWeek;

        // Highlight the cell flagged as today
        for (i =0; i<42; i++) {
            // F_TODAY flags today. Only the first flagged cell is filled.
            if ((data[i]&CalendarLib.F_TODAY) == 0) continue;
        	// Row-major position: cell 9 is column 2, row 1.
        	float sx = i%7*ax + dsx;
        	float sy = i/7*ay + dsy;
    		paint.setColor(confDat.cr_today);
            paint.setShadowLayer(0, 0, 0, 0);
            paint.setStyle(Paint.Style.FILL);
        	canvas.drawRoundRect(new RectF(sx, sy, ax + sx, ay + sy), 2*density, 2*density, paint);
        	break;
        }

        // Resets per-cell overrides and counters, so every cell starts with no color override and
        // no marks.
        Arrays.fill(fontColor, 0);
        Arrays.fill(fontShadow, 0);
        Arrays.fill(marks[0], 0);
        Arrays.fill(marks[1], 0);

        // Set schedule
        Collections.sort(events, new EventsComparator());
        for (EventData e : events) {
        	// Type 1 only recolors day numbers and draws nothing here.
        	if (e.type == 1) {
            	for (i=e.startDay;i<=e.endDay;i++) {
            		if ((i<0) || (i>=42) || (data[i]<=0)) continue;
            		// The first type-1 event covering a cell sets its color; later ones see a
            		// nonzero value and are ignored.
            		if (fontColor[i] == 0) {
            			fontColor[i] = e.color;
            			fontShadow[i] = e.shadow;
                	}
            	}
            } else if ((e.type == 2) || (e.type == 3)) {
        		// Type 2 draws outlined boxes and type 3 draws filled boxes around a day cell.
        		paint.setColor(e.color);
                paint.setShadowLayer(0, 0, 0, 0);
                if (e.type == 2) {
                	paint.setStyle(Paint.Style.STROKE);
                	paint.setStrokeWidth(2*density);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                }
                for (i=e.startDay;i<=e.endDay;i++) {
            		// A cell takes at most 3 boxes; any further box events skip that cell.
            		if ((i<0) || (i>=42) || (data[i]<=0) || (marks[0][i]>=3)) continue;
            		w = marks[0][i];
            		marks[0][i] += 1;
	        		float sx = (i%7*ax + dsx) + 1*density;
	        		float sy = (i/7*ay + dsy) + 1*density;
	        		// Each extra box is inset 2 dp per side. At density 1, for the cell at
	        		// (16,42), the first box spans (17,43)-(43,71) and the second spans
	        		// (19,45)-(41,69).
	        		canvas.drawRoundRect(new RectF(w*2*density + sx, w*2*density + sy,
                                    ax + sx -1*density - w*2*density, ay + sy - 1*density - w*2*density), 3*density, 3*density, paint);
                }
            } else if (e.type == 4) {
            	// ORs the lane masks of every visible day in the event's span, so the bar keeps
            	// one lane across all its cells.
            	int l = 0;
            	for (i=e.startDay;i<=e.endDay;i++) {
            		if ((i<0) || (i>=42) || (data[i]<=0)) continue;
            		l |= marks[1][i];
            	}
            	// Picks the lowest free lane: a mask of 0b101 gives p = 1.
            	for (p=0;p<10;p++) {
                    if ((l&(1<<p)) == 0) break;
                }
            	l = p;
            	// Only lanes 0 to 2 are drawn, so an event with no free lane among them is dropped
            	// entirely.
            	if (l>=3) continue;
            	paint.setColor(e.color);
                paint.setShadowLayer(0, 0, 0, 0);
                paint.setStyle(Paint.Style.FILL);
                for (i=e.startDay;i<=e.endDay;i++) {
            		if ((i<0) || (i>=42) || (data[i]<=0)) continue;
            		marks[1][i] |= 1<<l;
	        		float sx = i%7*ax + dsx;
	        		// Bars start 17 dp below the cell top and move down one barH per lane; each
	        		// bar is barH-1 pixels tall.
	        		float sy = i/7*ay + dsy + l*barH + 17*density;
	        		// The square connectors fill the rounded ends on the sides where the event
	        		// continues, so a multi-day bar reads as one strip across cells.
	        		if (i>e.startDay) {
                        canvas.drawRect(sx, sy, sx+5, sy+barH-1, paint); //draw left
                    }
	        		canvas.drawRoundRect(new RectF(sx + 1, sy, sx + ax - 1, sy + barH - 1), 2, 2, paint); // draw body
	        		if (i<e.endDay) {
                        canvas.drawRect(sx+10, sy, sx+ax, sy+barH-1, paint); //draw right
                    }
                }
            }
        }
        // The lane search reused p, so it is reset to serve as the cell index for the day-number
        // pass.
        p = 0;

        // w is the weekday of the current column. It starts at startWeek and wraps after 6, and it
        // selects the cr_week color and shadow.
        w = confDat.startWeek;
        for (j=0;j<6;j++) {
            float sy = j*ay + dsy;
            for (i=0;i<7;i++) {
                float sx = i*ax + dsx;
                int date = data[p] & 0xff;
                if (date==0) {
                	paint.setColor(confDat.cr_space);
                	paint.setShadowLayer(1 * density, 1 * density, 1 * density, confDat.cr_space_shadow);
                	paint.setStyle(Paint.Style.FILL);
                	// An empty cell gets a small 2x2 dp dash, centered horizontally, instead of a
                	// number.
                	canvas.drawRect(sx + ax/2 - 1*density, sy +8*density, sx + ax/2 + 1*density, sy + 10*density, paint);
                } else {
                    boolean isOtherMonth = false;
                    // F_OTHER_M marks days from the adjacent months, which use the regular rather
                    // than the bold face.
                    if ((data[p]&CalendarLib.F_OTHER_M) != 0) isOtherMonth = true;
                    if (isOtherMonth) {
                        paint.setTypeface(fontDroidSans);
                    } else {
                        paint.setTypeface(fontDroidSansBold);
                    }

                    int color, shadow;
                    color = confDat.cr_week[w];
                    shadow = confDat.cr_week_shadow[w];

                    // A type-1 event color or shadow replaces the weekday default; a zero value
                    // leaves the default in place.
                    if (fontColor[p] != 0) {
                        color = fontColor[p];
                    }

                    if (fontShadow[p] != 0) {
                        shadow = fontShadow[p];
                    }

                    // Days from adjacent months use dayPaint (15 dp, regular), and days of the
                    // shown month use boldDayPaint (18 dp, bold).
                    if (isOtherMonth) {
                        dayPaint.setColor(color);
                        if (shadow != 0)
                            dayPaint.setShadowLayer(1*density, 1*density, 1*density, shadow);
                        else
                            dayPaint.setShadowLayer(0, 0, 0, 0);
                        if (date > 9)
                            canvas.drawText("" + date, sx + ax2, sy-txtH, dayPaint);
                        else
                            canvas.drawText("" + date, sx + ax1, sy-txtH, dayPaint);
                    } else {
                        if (shadow != 0)
                            boldDayPaint.setShadowLayer(1*density, 1*density, 1*density, shadow);
                        else
                            boldDayPaint.setShadowLayer(0, 0, 0, 0);

                        boldDayPaint.setColor(color);
                        if (date > 9)
                            canvas.drawText("" + date, sx + ax2, sy-txtH, boldDayPaint);
                        else
                            canvas.drawText("" + date, sx + ax1, sy-txtH, boldDayPaint);
                    }
                }
                p++;
                w++;
                if (w>=7) w %= 7;
            }
        }

        // Draw week
        if (confDat.weekNumber != 0) {
        	paint.setTextSize(14*density);
        	paint.setTypeface(fontDroidSansBold);
        	txtH =  paint.getFontMetricsInt().ascent;
        	paint.setShadowLayer(0, 0, 0, 0);
        	paint.setStyle(Paint.Style.FILL);
            // The week-number column has its own metrics: a 5 dp left edge, a 4 dp lower top, and
            // a 16 dp width for centering the digits.
            dsx = (int)(5 * density);
            dsy = (int)(dsy + 4 * density);
            ax = (int)(16 * density);
            ax1 = (int)((ax - paint.measureText("0"))/2.0f);
            ax2 = (int)((ax - paint.measureText("00"))/2.0f);
            int tmp;
            for (j=0;j<6;j++) {
            	// Rows 4 and 5 get no week number once a row's first cell is empty.
            	if ((j>3) && ((data[j*7]&0xff) == 0)) break;
            	float sy = j*ay + dsy;
            	paint.setColor(confDat.cr_weeknum_shadow);
                // A 17x13 dp rounded tab in the shadow color sits behind the number.
                canvas.drawRoundRect(new RectF(dsx, sy, dsx + 17*density, sy + 13*density), 2*density, 2*density, paint);
                sy = sy - txtH - 1*density;
                tmp = WeekNumber[j];
                paint.setColor(confDat.cr_weeknum);
                if (tmp > 9)
                	canvas.drawText(""+tmp, dsx + ax2, sy, paint);
                else
                	canvas.drawText(""+tmp, dsx + ax1, sy, paint);
            }
        }

        // Draw Year/Month
        Calendar cal = Calendar.getInstance();
        // The header month is the current month shifted by offsetMonth. The calendar keeps today's
        // day, which the 'd' token shows.
        cal.add(Calendar.MONTH, confDat.offsetMonth);

        Locale loc = confDat.getLocale();
        SimpleDateFormat sdf;
        // Without a configured locale, the formatter uses the default locale.
        if (loc != null)
        	sdf = new SimpleDateFormat("", loc);
        else
        	sdf = new SimpleDateFormat();

        String[] format = getDateFormat(context, confDat.dateFormat);
        float sy = 26*density;
        paint.setColor(confDat.cr_line);
        paint.setShadowLayer(1 * density, 2 * density, 2 * density, confDat.cr_line_shadow);
        paint.setStyle(Paint.Style.FILL);
        // Separator line under the header, spanning 12 to 210 dp.
        canvas.drawRect(12*density, sy, 210*density, sy+2*density, paint);

        Date time = cal.getTime();
        paint.setTypeface(fontDroidSerifBoldItalic);
        float sx = 12*density;
        // Tokens are laid out left to right, and sx advances by each drawn text's measured width.
        // Empty tokens, and tokens starting with characters other than d, y or M, add nothing.
        for (p=0; p<format.length;p++) {
            if (format[p].length()<=0) continue;
            String temp;
            if (format[p].charAt(0) == 'd') {
                // The large day and the weekday appear only when the current month is shown.
                if (confDat.offsetMonth == 0){
                    sdf.applyPattern("d");
                    temp = sdf.format(time);
                    paint.setColor(confDat.cr_yearmonth);
                    paint.setShadowLayer(1 * density, 1 * density, 1 * density, confDat.cr_yearmonth_shadow);
                    paint.setTextSize(30*density);
                    canvas.drawText(temp, sx, sy + 4*density, paint);
                    sx += paint.measureText(temp) + 2*density;

                    sdf.applyPattern("EEE");
                    temp = "(" + sdf.format(time) + ")  ";
                    paint.setTextSize(16*density);
                    canvas.drawText(temp, sx, sy, paint);
                    sx += paint.measureText(temp);
                }
                continue;
            }
            if (format[p].charAt(0) == 'y') {
                sdf.applyPattern("yyyy");
                temp = sdf.format(time) + ". ";
                paint.setColor(confDat.cr_yearmonth);
                paint.setShadowLayer(1 * density, 1 * density, 1 * density, confDat.cr_yearmonth_shadow);
                paint.setTextSize(18*density);
                canvas.drawText(temp, sx, sy, paint);
                sx += paint.measureText(temp);
                continue;
            }
            if (format[p].charAt(0) == 'M') {
                // M or MM gives a numeric month plus ". "; longer tokens give the abbreviated
                // name.
                if (format[p].length() <= 2) {
                    sdf.applyPattern("M");
                    temp = sdf.format(time)+". ";
                } else{
                    sdf.applyPattern("MMM");
                    temp = sdf.format(time);
                    // An abbreviation that already ends in '.' gets only a space, so it never
                    // shows a doubled period.
                    if (temp.charAt(temp.length()-1) != '.') {
                        temp += ". ";
                    } else {
                        temp += " ";
                    }
                }
                paint.setColor(confDat.cr_yearmonth);
                paint.setShadowLayer(1 * density, 1 * density, 1 * density, confDat.cr_yearmonth_shadow);
                paint.setTextSize(18*density);
                canvas.drawText(temp, sx, sy, paint);
                sx += paint.measureText(temp);
            }
        }
    	return calendarBmp;
    }
}
