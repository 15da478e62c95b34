/*
 * Draws and installs a 4x3 month-calendar widget. buildUpdate picks a layout, sets the background,
 * places the bitmap from getCalendarImg4x3, attaches a tap intent and the second view, then sends
 * the RemoteViews. getCalendarImg4x3 fills a 42-cell day array with CalendarLib.parseDay and
 * gathers events over that 42-day span. It then paints one density-scaled bitmap in this order:
 * today fill, event markers, day numbers, optional week numbers, and the title line. The event
 * passes share the per-cell arrays fontColor, fontShadow and stripBar, so events earlier in the
 * sorted order win a cell or take a slot that later events must avoid.
 */
package com.mivario.calendarwidget2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class WidgetProvider4x3 extends WidgetProvider3x3 {
	@Override
	public String getWidgetSize() {
		return "4x3";
	}
	@Override
	public void buildUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ConfigureData confDat) {
		// The IS01 layout is used when ConfigureData.isIS01() is true; otherwise the standard 4x3
		// layout is used.
		RemoteViews views = new RemoteViews(context.getPackageName(), (ConfigureData.isIS01() ? R.layout.appwidget4x3_is01 : R.layout.appwidget4x3));

		// Background
		int bgResID = confDat.getBackgroundResID();
		// A positive resource id shows that image; zero or a negative id hides the view, and
		// INVISIBLE still keeps its layout space.
		if( bgResID > 0 ) {
			views.setImageViewResource(R.id.background, bgResID);
			views.setViewVisibility(R.id.background, View.VISIBLE);
		}
		else
			views.setViewVisibility(R.id.background, View.INVISIBLE);

		// Calendar image
		Bitmap bmp = getCalendarImg4x3(context, confDat);
		views.setImageViewBitmap(R.id.calendar, bmp);

		// On clicked PendingIntent
		PendingIntent pit = getTapActionIntent(context, confDat, appWidgetId);
		// getTapActionIntent may return null, and then no click handler is attached.
		if( pit != null )
			views.setOnClickPendingIntent(R.id.calendar_view, pit);

		// Second view
		set2ndView(context, views, appWidgetId, confDat);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	public static Bitmap getCalendarImg4x3(Context context, ConfigureData confDat) {
		float density = getDensity();
		final Resources res = context.getResources();
		// The bitmap is 294x220 dp scaled by density, so a density of 1.5 gives 441x330 pixels.
		final Bitmap bmp1 = Bitmap.createBitmap((int)(294*density), (int)(220*density), Bitmap.Config.ARGB_4444);
		final Canvas canvas1 = new Canvas(bmp1);
		final Typeface fontDroidSans, fontDroidSansBold, fontDroidSerifBoldItalic;
		// With fBuiltinFont set, the fonts are loaded from the app's assets; otherwise system
		// typefaces are used.
		if(confDat.fBuiltinFont) {
			fontDroidSans = Typeface.createFromAsset(res.getAssets(), "font/DroidSans.ttf");
			fontDroidSansBold = Typeface.createFromAsset(res.getAssets(), "font/DroidSans-Bold.ttf");
			fontDroidSerifBoldItalic = Typeface.createFromAsset(res.getAssets(), "font/DroidSerif-BoldItalic.ttf");
		}
		else {
			fontDroidSans = Typeface.DEFAULT;
			fontDroidSansBold = Typeface.DEFAULT_BOLD;
			fontDroidSerifBoldItalic = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Paint paint_f1 = new Paint(); // FIXME: Declare paints outside
		paint_f1.setAntiAlias(true); 
		paint_f1.setShadowLayer(1, 1, 1, 0xFF000000); // FIXME: Move to ConfigureData
		paint_f1.setAlpha(255); // FIXME: setColor()?
		paint_f1.setTypeface(fontDroidSansBold);
		paint_f1.setTextSize(23*density); // FIXME: Move text size declare to outside
		Paint paint_f2 = new Paint();
		paint_f2.setAntiAlias(true);
		paint_f2.setShadowLayer(1, 1, 1, 0xFF000000); // FIXME: Move to ConfigureData
		paint_f2.setAlpha(255); // FIXME: setColor()?
		paint_f2.setTypeface(fontDroidSans);
		paint_f2.setTextSize(20*density); // FIXME: Move text size declare to outside

		// 42 cells make a 6x7 grid. Going by the masks used below, data holds the day number in
		// its low 8 bits plus flags such as F_TODAY and F_OTHER_M. stripBar[0] counts the boxes
		// drawn per cell, and stripBar[1] is a bitmask of the bar lines a cell already uses.
		int data[]            = new int[42];
		int fontColor[]       = new int[42];
		int fontShadow[]      = new int[42];
		int stripBar[][]      = new int[2][42];
		int WeekNumber[]      = new int[6];

		long startTime = CalendarLib.parseDay(data,WeekNumber,confDat.offsetMonth,confDat.startWeek,confDat.weekNumber,confDat.fFillSpace,confDat.fEarlyDisplay);
		// 42 days times 86,400,000 ms per day gives 3,628,800,000 ms.
		long endTime = startTime + 3628800000L; // 42days 

	    ArrayList<EventData> events = new ArrayList<EventData>();
	    // Included events are always parsed; calendar events are added only when
	    // fShowCalendarEvent is set.
	    CalendarLib.parseIncEvents(confDat.getIncludeEventResID(),events,startTime,endTime,context);
	    if( confDat.fShowCalendarEvent )
		    CalendarLib.parseEvents(confDat,events,startTime,endTime,context);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
		paint.setTextSize(24*density);
		paint.setShadowLayer(1*density, 1*density, 1*density, 0xFF000000); // FIXME: Move to ConfigureData
		
		// Calander
		final int add_y = ((data[35]!=0 && (data[35] & CalendarLib.F_OTHER_M)==0) ? 1 : 0); // Add one more week or not
		int dsx = (int)(6*density);
		int dsy = (int)(38*density);
		int ax = (int)(40*density);
		int ay = (int)(34*density);
		int w = (int)(4*density); // Stripe bar width
		if( add_y >= 1 ) {
			dsy = (int)(18*density);
			ay = (int)(32*density);
		}
		// The week-number column shifts the grid right and narrows the cells: 26 + 7×38 = 292 dp,
		// against 6 + 7×40 = 286 dp without it, both within the 294 dp width.
		if( confDat.weekNumber != 0 ) {
			dsx = (int)(26*density);
			ax = (int)(38*density);
		}
		
		// Pre-calculate position offset for text
		int txtH = paint_f1.getFontMetricsInt().ascent;
		// ax1 and ax2 are left offsets that centre a one-digit or two-digit number within the cell
		// width.
		int ax1 = (int)((ax - paint_f1.measureText("0"))/2.0f);
		int ax2 = (int)((ax - paint_f1.measureText("00"))/2.0f);

		// Draw "Today" filling background part
		int p;
		// Only the first cell flagged F_TODAY gets the today fill.
		for( p = 0; p < 42; p++ ) {
			if((data[p]&CalendarLib.F_TODAY)==0)
				continue;
			float sx = (p%7)*ax + dsx;
			float sy = (p/7)*ay + dsy;
			paint.setColor(confDat.cr_today);
			paint.setShadowLayer(0,0,0,0);
			paint.setStyle(Style.FILL);
			canvas1.drawRoundRect(new RectF(sx, sy, sx+ax, sy+ay), 2*density, 2*density, paint);
			break;
		}
		
		// Convert to strip bar (barHeightCount)
		Arrays.fill(fontColor,0);
		Arrays.fill(fontShadow,0);
		Arrays.fill(stripBar[0],0);
		Arrays.fill(stripBar[1],0);
		// Sorting first makes order decide who wins. For type 1 the first event colouring a cell
		// keeps it; type 2/3 boxes nest in the order drawn; type 4 bars take the lowest free line.
		Collections.sort(events,new EventsComparator());
		for( EventData e : events ) {
			// Type 1 draws nothing here; it only recolours the day text of the cells it covers.
			if( e.type == 1 ) {
				for( p = e.startDay; p <= e.endDay; p++ ) {
					if( p < 0 || p >= 42 )
						continue;
					if( data[p] > 0 ) {
						if( fontColor[p] == 0 ) {
							fontColor[p] = e.color;
							fontShadow[p] = e.shadow;
						}
					}
				}
			}
			else if( e.type == 2 || e.type == 3 ) {
				paint.setColor(e.color);
				paint.setShadowLayer(0,0,0,0);
				if( e.type == 2 ) {
					paint.setStyle(Style.STROKE);
					paint.setStrokeWidth(3*density);
				}
				else
					paint.setStyle(Style.FILL);
				for( p = e.startDay; p <= e.endDay; p++ ) {
					if( p < 0 || p >= 42 )
						continue;
					// In a six-row layout, other-month cells in the top row get no marker,
					// matching the text pass, which skips them too.
					if( data[p] > 0 && !(add_y>0&&p<7&&(data[p]&CalendarLib.F_OTHER_M)!=0) ) {
						// Each cell takes at most three nested boxes, each inset 4 dp more than
						// the last: 0, 4 and 8 dp.
						if( stripBar[0][p] >= 3 )
							continue;
						int line = stripBar[0][p];
						stripBar[0][p]++;

						float sx = (p%7)*ax + (dsx+density);
						float sy = (p/7)*ay + (dsy+density);
						canvas1.drawRoundRect(new RectF(sx + line*4*density, sy + line*4*density, sx + ax-3*density - line*4*density, sy + ay-3*density - line*4*density), 3*density, 3*density, paint);
					}
				}
			}
			else if( e.type == 4 ) {
				// canFill ORs the used-line masks over every cell the event covers, so the bar
				// keeps one line along its whole run.
				int canFill = 0x0000; // Bit field
				for( p = e.startDay; p <= e.endDay; p++ ) {
					if( p < 0 || p >= 42 )
						continue;
					if( data[p] > 0 && !(add_y>0&&p<7&&(data[p]&CalendarLib.F_OTHER_M)!=0) )
						canFill |= stripBar[1][p];
				}
				
				// Find empty line in non-filled area
				for( p = 0; p < 10; p++ ) {
					if( ((0x01<<p) & canFill) != 0 )
						continue;
					else
						break;
				}
				int line = p;

				// Draw stripe bar on empty line
				if( line < 3 ) {
					paint.setColor(e.color);
					paint.setShadowLayer(0,0,0,0);
					paint.setStyle(Style.FILL);
					for( p = e.startDay; p <= e.endDay; p++ ) {
						if( p < 0 || p >= 42 )
							continue;
						if( data[p] > 0 && !(add_y>0&&p<7&&(data[p]&CalendarLib.F_OTHER_M)!=0) ) {
							stripBar[1][p] |= 0x0001<<line;

							float sx = (p%7)*ax + dsx;
							// Bars sit 22 dp below the cell top, stepping by w (4 dp), so the
							// three lines are at 22, 26 and 30 dp.
							float sy = (p/7)*ay + (dsy + line*w + 22*density);
							// The square fills extend the bar to the cell's left edge when the
							// event continues from the day before, and to the right edge when it
							// continues to the next day, so rounded ends appear only at the
							// event's first and last cells.
							if( p > e.startDay )
								canvas1.drawRect(sx, sy, sx+5, sy+w-1, paint);
							canvas1.drawRoundRect(new RectF(sx + 1, sy, sx + ax-1, sy+w-1), 2.0f, 2.0f, paint);
							if( p < e.endDay )
								canvas1.drawRect(sx + 10, sy, sx+ax, sy+w-1, paint);
						}
					}
				}
			}
		} // End of event data loop


		// Draw calendar text data
		p = 0;
		// week cycles 0 to 6 from startWeek and picks each column's cr_week colours.
		int week = confDat.startWeek;
		for( int y = 0; y < (5+add_y); y++ ) { // 0 - 4(5)
			float sy = y*ay + dsy;
			for( int x = 0; x < 7; x++ ) {
				float sx = x*ax + dsx;
				int date = data[p] & 0xFF;
				boolean fOtherM = ((data[p]&CalendarLib.F_OTHER_M)!=0); 
				if( date == 0 ) {
					// Empty cells get a small dash, except in the top row of a six-row layout.
					if( !(y==0 && add_y>0) ) {
						// Draw line on empty day
						paint.setColor(confDat.cr_space);
						paint.setShadowLayer(1*density, 1*density, 1*density, confDat.cr_space_shadow);
						paint.setStyle(Style.FILL);
						canvas1.drawRect(ax/2+sx-1*density, sy+12*density, ax/2+sx+1*density, sy+14*density, paint);
					}
				}
				else if( !(add_y>0 && y==0 && fOtherM ) ) {
					// Draw day text
					Typeface face;
					if( fOtherM )
						face = fontDroidSans;
					else
						face = fontDroidSansBold;
					paint.setTypeface(face);
					int color = confDat.cr_week[week];
					int shadow = confDat.cr_week_shadow[week];
					// A nonzero event colour or shadow overrides the weekday value, so 0 can never
					// be used as an override.
					if( fontColor[p] != 0 )
						color = fontColor[p];
					if( fontShadow[p] != 0 )
						shadow = fontShadow[p];

					// Other-month days use the regular font at 20 dp; current-month days use bold
					// at 23 dp.
					if( fOtherM ) {
						paint_f2.setColor(color);
						if( shadow != 0 )
							paint_f2.setShadowLayer(density, density, density, shadow);
						else
							paint_f2.setShadowLayer(0,0,0,0);
						if( date > 9 )
							canvas1.drawText(""+date,ax2+sx,sy-txtH,paint_f2);
						else
							canvas1.drawText(""+date,ax1+sx,sy-txtH,paint_f2);
					}
					else {
						// Apply color
						if( shadow != 0 ) {
							paint_f1.setShadowLayer(density, density, density, shadow);
						}
						else {
							paint_f1.setShadowLayer(0,0,0,0);
						}
						paint_f1.setColor(color);
						if( date > 9 )
							canvas1.drawText(""+date,ax2+sx,sy-txtH,paint_f1);
						else
							canvas1.drawText(""+date,ax1+sx,sy-txtH,paint_f1);
					}
				}
				
				p++;
				week++;
				if( week >= 7 )
					week %= 7;
			}
		}
		
		// Draw week numbers
		if( confDat.weekNumber != 0 ) {
			// Week numbers go in a 24 dp column 1 dp from the left edge, 4 dp lower than the grid
			// rows.
			paint.setTextSize(18*density);
			paint.setTypeface(fontDroidSansBold);
			txtH = paint.getFontMetricsInt().ascent;
			paint.setShadowLayer(0,0,0,0);
			paint.setStyle(Style.FILL);
			dsx = (int)(1*density);
			dsy = (int)(dsy+4*density);
			ax = (int)(24*density);
			ax1 = (int)((ax - paint.measureText("0"))/2.0f);
			ax2 = (int)((ax - paint.measureText("00"))/2.0f);
			// Starting at add_y means the top row of a six-row layout gets no week number.
			for( int y = add_y; y < (5+add_y); y++ ) {
				// End of month line
				if( y>3 && (data[y*7] & 0xFF) == 0x00 )
					break;

				float sy = y*ay + dsy;
				// Week number background
				paint.setColor(confDat.cr_weeknum_shadow);
				canvas1.drawRoundRect(new RectF(dsx, sy, dsx + ax, sy+20*density), 2*density, 2*density, paint);

				// Week number
				sy = sy - txtH - 1*density;
				// WeekNumber is indexed by grid row, the same row index as data.
				int tmp = WeekNumber[y];
				paint.setColor(confDat.cr_weeknum);
				if( tmp > 9 )
					canvas1.drawText(""+tmp,dsx+ax2,sy,paint);
				else
					canvas1.drawText(""+tmp,dsx+ax1,sy,paint);
			}
		}

		// Calender title: Year/Month
		Calendar cal = Calendar.getInstance();
		// The title date is the current time moved by offsetMonth months.
		cal.add(Calendar.MONTH, confDat.offsetMonth);
		SimpleDateFormat sdf;
		Locale loc = confDat.getLocale();
		if( loc != null )
			sdf = new SimpleDateFormat("",loc);
		else
			sdf = new SimpleDateFormat();
		// The title parts are drawn in the order of the format tokens, and sx advances by each
		// drawn width.
		final String format[] = getDateFormat(context,confDat.dateFormat);

		String temp;
		Date time;
		float sy = 30*density;
		paint.setColor(confDat.cr_line);
		paint.setShadowLayer(1*density, 2*density, 2*density, confDat.cr_line_shadow);
		paint.setStyle(Style.FILL);
		// In a six-row layout, the title underline stops at 204 dp so it does not run across the
		// top-row cells further right.
		canvas1.drawRect(4*density, sy, (add_y >= 1 ? 204 : 290)*density, sy+2*density, paint);

		time = cal.getTime();
		paint.setTypeface(fontDroidSerifBoldItalic);
		float sx = 8*density;
		for( p = 0; p < format.length; p++ ) {
			if( format[p].length() <= 0 )
				continue; // Skip empty
			// The day token is drawn only for the current month: the day number at 32 dp, then the
			// abbreviated weekday in parentheses at 16 dp.
			if( format[p].charAt(0) == 'd' ) {
				if( confDat.offsetMonth != 0 )
					continue;
				sdf.applyPattern("d");
				temp = sdf.format(time);
				paint.setColor(confDat.cr_yearmonth);
				paint.setShadowLayer(1*density, 1*density, 1*density, confDat.cr_yearmonth_shadow);
				paint.setTextSize(32*density);
				canvas1.drawText(temp, sx, sy+4*density, paint);
				sx += (paint.measureText(temp)+2*density);
				sdf.applyPattern("EEE");
				temp = "(" + sdf.format(time) + ")  ";
				paint.setTextSize(16*density);
				canvas1.drawText(temp, sx, sy, paint);
				sx += paint.measureText(temp);
			}
			else if( format[p].charAt(0) == 'y' ) {
				sdf.applyPattern("yyyy");
				temp = (sdf.format(time))+". ";
				paint.setColor(confDat.cr_yearmonth);
				paint.setShadowLayer(1*density, 1*density, 1*density, confDat.cr_yearmonth_shadow);
				paint.setTextSize(22*density);
				canvas1.drawText(temp, sx, sy, paint);
				sx += paint.measureText(temp);
			}
			else if( format[p].charAt(0) == 'M' ) {
				// M or MM gives a numeric month plus ". ". Longer tokens use the abbreviated name
				// and add a period only if there is none, so "Jan" becomes "Jan. " and "janv."
				// becomes "janv. ".
				if( format[p].length() <= 2 ) {
					sdf.applyPattern("M");
					temp = (sdf.format(time))+". ";
				}
				else {
					sdf.applyPattern("MMM");
					temp = sdf.format(time);
					if( temp.charAt(temp.length()-1) != '.')
						temp += ". ";
					else
						temp += " ";
				}
				paint.setColor(confDat.cr_yearmonth);
				paint.setShadowLayer(1*density, 1*density, 1*density, confDat.cr_yearmonth_shadow);
				paint.setTextSize(22*density);
				canvas1.drawText(temp, sx, sy, paint);
				sx += paint.measureText(temp);
			}
		}
		return bmp1;
	}
}
