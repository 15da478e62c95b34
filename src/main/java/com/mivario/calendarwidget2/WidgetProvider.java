/*
 * Renders a month calendar as two bitmaps, a portrait grid and a landscape grid, and pushes them
 * into a home-screen widget together with a background and a tap action. Both onUpdate and the
 * handled broadcasts in onReceive build a ConfigureData for each widget id and pass it to
 * buildUpdate. buildUpdate takes the bitmaps from getCalendarImg and the click target from
 * getTapActionIntent. getCalendarImg has CalendarLib fill a 42-cell day table and an event list,
 * draws event marks, day numbers, optional week numbers and a date header, and uses getDateFormat
 * to order the header parts. Whenever instances exist, onReceive arms an alarm for one second
 * after the next midnight that broadcasts WIDGET_UPDATE, so the grid moves forward each day.
 */
package com.mivario.calendarwidget2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Action carried by the daily alarm broadcast; when it arrives, onReceive redraws every
	 * instance of this provider and re-arms the alarm.
	 */
	public static final String WIDGET_UPDATE = "com.mivario.calendarwidget.WIDGET_UPDATE";

	/**
	 * getTapActionIntent reads the size through this method, both to choose the preference
	 * activity and to fill the size field of the intent data; "2x1" matches none of the named
	 * sizes, so WidgetPreference is used.
	 */
	public String getWidgetSize() {
		return "2x1";
	}

	/**
	 * The explicit component sends the broadcast to the runtime class of this provider. Request
	 * code 0 with an equal intent gives back the same PendingIntent each time, so AlarmManager.set
	 * replaces the previous alarm instead of adding another.
	 */
	public PendingIntent getUpdateIntent(Context context) {
		Intent update = new Intent(WIDGET_UPDATE);
		update.setComponent(new ComponentName(context, this.getClass()));
		return PendingIntent.getBroadcast(context, 0, update, 0);
	}

	/**
	 * Ids of all placed instances of this provider class; an empty array means none are placed.
	 */
	public int[] getAppWidgetIDs(Context context, AppWidgetManager am) {
		return am.getAppWidgetIds(new ComponentName(context, this.getClass()));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches standard widget actions such as APPWIDGET_UPDATE to onUpdate;
		// the code below still runs for those actions afterwards.
		super.onReceive(context, intent);
		String action = intent.getAction();

		// Enabling returns early and arms no alarm; the first alarm is armed when a later
		// broadcast reaches the rescheduling step.
		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			return;
		}
		// Deletion returns before the rescheduling step, so no alarm is armed for this broadcast.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			intent.getExtras();
			return;
		}
		// AppWidget update required
		AppWidgetManager am = AppWidgetManager.getInstance(context);
		int[] ids = getAppWidgetIDs(context, am);
		// With no instances left, nothing is drawn and no new alarm is armed, so the daily chain
		// ends once the last widget is removed.
		if (ids.length > 0) {
			// Only these actions redraw here; any other action that reaches this point, such as
			// APPWIDGET_UPDATE already handled by the base class, just re-arms the alarm.
			if (WIDGET_UPDATE.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)
					|| Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				
				// update
				for (int id : ids) {
					ConfigureData confDat = new ConfigureData(context, id);
					buildUpdate(context, am, id, confDat);
				}
			}

			// set alarm for the next day
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = getUpdateIntent(context);
			// Example: at 15:30 on any day the trigger becomes 00:00:01 of the following day in
			// local time; the milliseconds are kept from the current time. RTC does not wake the
			// device, so the alarm fires when the device is next awake.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 1);
			mgr.set(AlarmManager.RTC, cal.getTimeInMillis(), pi);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Called with the ids the system asks to refresh; each instance reads its own settings.
		for (int id : appWidgetIds) {
			ConfigureData confDat = new ConfigureData(context, id);
			buildUpdate(context, appWidgetManager, id, confDat);
		}
	}

	public void buildUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ConfigureData confDat) {
		// The layout depends only on ConfigureData.isIS01(); both layouts must contain the
		// background, calendar_port, calendar_land and calendar_view views used below.
		RemoteViews views = new RemoteViews(context.getPackageName(), (ConfigureData.isIS01()) ? R.layout.appwidget2x1_is01
				: R.layout.appwidget2x1);

		// Background
		int bgResID = confDat.getBackgroundResID();
		// A resource id of 0 or less means no background; INVISIBLE hides the image but keeps its
		// space in the layout.
		if (bgResID > 0) {
			views.setImageViewResource(R.id.background, bgResID);
			views.setViewVisibility(R.id.background, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.background, View.INVISIBLE);
		}

		// Both orientation bitmaps are set on every update, one into each image view.
		Bitmap bmps[] = getCalendarImg(context, confDat);
		views.setImageViewBitmap(R.id.calendar_port, bmps[0]);
		views.setImageViewBitmap(R.id.calendar_land, bmps[1]);

		PendingIntent pit = getTapActionIntent(context, confDat, appWidgetId);
		// A null intent, for example a launch-app action whose package gives no launch intent,
		// leaves the view with no click handler.
		if (pit != null) {
			views.setOnClickPendingIntent(R.id.calendar_view, pit);
		}
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	public static Bitmap[] getCalendarImg(Context context, ConfigureData confDat) {
		// Every size below is a dp value multiplied by this factor; at density 1.5 the portrait
		// bitmap is 240x150 pixels and the landscape one is 246x111.
		final float density = getDensity();
		Resources res = context.getResources();

		Bitmap bmps[] = new Bitmap[2];
		bmps[0] = Bitmap.createBitmap((int) (160.0f * density), (int) (100.0f * density), Config.ARGB_4444);
		bmps[1] = Bitmap.createBitmap((int) (164.0f * density), (int) (74.0f * density), Config.ARGB_4444);
		Canvas[] cs = new Canvas[2];
		cs[0] = new Canvas(bmps[0]);
		cs[1] = new Canvas(bmps[1]);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(255);
		Typeface fontDefault, fontDefaultBold, fontSerifBoldItalic;
		// With the built-in option, the three asset fonts are loaded again on each call.
		if (confDat.fBuiltinFont) {
			fontDefault = Typeface.createFromAsset(res.getAssets(), "font/DroidSans.ttf");
			fontDefaultBold = Typeface.createFromAsset(res.getAssets(), "font/DroidSans-Bold.ttf");
			fontSerifBoldItalic = Typeface.createFromAsset(res.getAssets(), "font/DroidSerif-BoldItalic.ttf");
		} else {
			fontDefault = Typeface.DEFAULT;
			fontDefaultBold = Typeface.DEFAULT_BOLD;
			fontSerifBoldItalic = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
		}

		// 42 cells are 6 weeks of 7 days. In wFlag, the low 8 bits hold the day number, with 0 for
		// an empty cell. F_TODAY draws the today highlight, and F_OTHER_M selects the smaller regular
		// font.
		int[] wFlag = new int[42];
		int[] wFontColor = new int[42];
		int[] wFontShadow = new int[42];
		int[][] wEventFlag = new int[2][42];
		int[] wWeekNum = new int[6];
		// parseDay fills wFlag and wWeekNum and returns the time used as the start of the 42-day
		// span. The L in 42L is needed: 42*24*60*60*1000 is 3,628,800,000, which is larger than
		// the int maximum of 2,147,483,647.
		Long sTime = CalendarLib.parseDay(wFlag, wWeekNum, confDat.offsetMonth, confDat.startWeek, confDat.weekNumber,
				confDat.fFillSpace, confDat.fEarlyDisplay);
		Long eTime = sTime + 42L * 24 * 60 * 60 * 1000;

		ArrayList<EventData> events = new ArrayList<EventData>();
		// Included events are always read and calendar events only when enabled; both go into the
		// same list, and list order decides which event wins a cell below.
		CalendarLib.parseIncEvents(confDat.getIncludeEventResID(), events, sTime, eTime, context);
		if (confDat.fShowCalendarEvent) {
			CalendarLib.parseEvents(confDat, events, sTime, eTime, context);
		}

		paint.setTypeface(fontDefaultBold);
		paint.setTextSize(11.0f * density);
		// Ascent is negative, so drawing at sy - paintOffset puts the baseline one ascent below sy
		// and the text top at the cell top.
		int paintOffset = paint.getFontMetricsInt().ascent;
		paint.setShadowLayer(1.0f * density, 1.0f * density, 1.0f * density, 0xff000000);

		int colInd = 0;
		// six rows are needed when the last row still holds a day of this month
		final boolean is5line = ((wFlag[35] != 0) && ((wFlag[35] & CalendarLib.F_OTHER_M) == 0));
		// Cell geometry: each cell is 17dp wide and 13dp high (12 in six-row mode). Portrait
		// origin is 21dp from the left, or 27 with week numbers; landscape is 40 or 46. Six-row
		// mode moves both grids up 6dp. Example: cell 9 is column 2, row 1, so its portrait x is
		// 2*ax + dsx.
		final int dsx = (int) ((confDat.weekNumber == 0 ? 21 : 27) * density);
		final int dsy = (int) ((25 - (is5line ? 6 : 0)) * density);
		final int dsx2 = (int) ((confDat.weekNumber == 0 ? 40 : 46) * density);
		final int dsy2 = (int) ((6 - (is5line ? 6 : 0)) * density);
		final int ax = (int) (17.0f * density);
		final int ay = (int) ((13 - (is5line ? 1 : 0)) * density);
		final int zeroCenterX = (int) ((ax - paint.measureText("0")) / 2.0f);
		final int doubleZeroCenterX = (int) ((ax - paint.measureText("00")) / 2.0f);

		// week indexes cr_week and cr_week_shadow. It starts at startWeek and advances once per
		// drawn cell, wrapping at 7, so each column keeps one weekday color.
		int week = confDat.startWeek;
		Arrays.fill(wFontColor, 0); // for clear
		Arrays.fill(wFontShadow, 0); // for clear
		for (int[] wa : wEventFlag) {
			Arrays.fill(wa, 0);
		}

		// draw event
		for (EventData d : events) {
			// Type 1 recolors the day text. Only the first event with a color other than 0 takes a
			// cell, and cells outside 0..41 or empty cells are skipped, so spans are clipped to
			// the grid.
			if (d.type == 1) {
				for (int i = d.startDay; i <= d.endDay; ++i) {
					if (i < 0 || i >= 42 || wFlag[i] <= 0) {
						continue;
					}
					if (wFontColor[i] == 0) {
						wFontColor[i] = d.color;     
						wFontShadow[i] = d.shadow;    
					}
				}
			} else if (d.type == 2 || d.type == 3) {
				paint.setColor(d.color);
				paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
				if (d.type == 2) {
					paint.setStyle(Style.STROKE);
					paint.setStrokeWidth(2.0f);
				} else {
					paint.setStyle(Style.FILL);
				}
				for (int i = d.startDay; i <= d.endDay; ++i) {
					if (i < 0 || i >= 42 || wFlag[i] <= 0) {
						continue;
					}
					if (wEventFlag[0][i] != 0) {
						continue;
					}
					wEventFlag[0][i]++;
					int xx = i % 7;
					int yy = i / 7;
					final float sx = xx * ax + dsx;
					final float sx2 = xx * ax + dsx2;
					final float sy = yy * ay + dsy;
					final float sy2 = yy * ay + dsy2;
					cs[0].drawRoundRect(new RectF(sx + 1.0f, sy + 1.0f, sx + ax - 1.0f, sy + ay - 1.0f), 2.0f * density, 2.0f
							* density, paint);
					cs[1].drawRoundRect(new RectF(sx2 + 1.0f, sy2 + 1.0f, sx2 + ax - 1.0f, sy2 + ay - 1.0f), 2.0f * density,
							2.0f * density, paint);
				}
			} else if (d.type == 4) {
				paint.setColor(d.color);
				paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
				paint.setStyle(Style.FILL);
				for (int i = d.startDay; i <= d.endDay; ++i) {
					if (i < 0 || i >= 42 || wFlag[i] <= 0) {
						continue;
					}
					if (wEventFlag[1][i] != 0) {
						continue;
					}
					wEventFlag[1][i]++;
					int xx = i % 7;
					int yy = i / 7;
					final float sx = xx * ax + dsx;
					final float sx2 = xx * ax + dsx2;
					final float sy = yy * ay + dsy;
					final float sy2 = yy * ay + dsy2;
					cs[0].drawRect(new RectF(sx, sy + ay - 2.0f * density, sx + ax, sy + ay), paint);
					cs[1].drawRect(new RectF(sx2, sy2 + ay - 2.0f * density, sx2 + ax, sy2 + ay), paint);
				}
			}
		}

		// Day numbers are drawn after the event marks, so they stay on top. colInd walks wFlag in
		// order; with five rows, cells 35 to 41 are never drawn.
		for (int yy = 0; yy < 5 + (is5line ? 1 : 0); ++yy) {
			final float sy = yy * ay + dsy;
			final float sy2 = yy * ay + dsy2;
			for (int xx = 0; xx < 7; ++xx) {
				final float sx = xx * ax + dsx;
				final float sx2 = xx * ax + dsx2;
				int date = wFlag[colInd] & 255;
				if (date != 0) {
					// In six-row mode, row 0 draws only cells without F_OTHER_M and no empty-cell
					// dots.
					if (is5line && yy == 0 && (wFlag[colInd] & CalendarLib.F_OTHER_M) != 0) {
						// skip
					} else {
						// The today highlight is a filled box drawn before the number, so the
						// number shows over it.
						if ((wFlag[colInd] & CalendarLib.F_TODAY) != 0) {
							paint.setColor(confDat.cr_today);
							paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
							paint.setStyle(Style.FILL);
							cs[0].drawRoundRect(new RectF(sx, sy, sx + ax, sy + ay), 2.0f * density, 2.0f * density, paint);
							cs[1].drawRoundRect(new RectF(sx2, sy2, sx2 + ax, sy2 + ay), 2.0f * density, 2.0f * density, paint);
						}
						final boolean fOtherM = (wFlag[colInd] & CalendarLib.F_OTHER_M) != 0;
						if (fOtherM) {
							paint.setTypeface(fontDefault);
							paint.setTextSize(9.0f * density);
						} else {
							paint.setTypeface(fontDefaultBold);
							paint.setTextSize(11.0f * density);
						}
						// The weekday color and shadow apply first; an event color or shadow other
						// than 0 then replaces them.
						final int color = confDat.cr_week[week];
						final int shadow = confDat.cr_week_shadow[week];
						paint.setStyle(Style.FILL);
						paint.setColor(color);
						paint.setShadowLayer((1.0f * density), (1.0f * density), (1.0f * density), shadow);
						if (wFontColor[colInd] != 0) {
							paint.setColor(wFontColor[colInd]);
						}
						if (wFontShadow[colInd] != 0) {
							paint.setShadowLayer((1.0f * density), (1.0f * density), (1.0f * density), wFontShadow[colInd]);
						}
						
						// Centers one or two digits in the cell. Example: ax = 25 at density 1.5
						// and "00" measuring 14 pixels gives aw = (25 - 14) / 2 = 5.
						int aw = 0;
						if (date > 9) {
							aw= (int) ((ax - paint.measureText("00")) / 2.0f);
						} else {
							aw = (int) ((ax - paint.measureText("0")) / 2.0f);
						}

						cs[0].drawText("" + date, aw + sx, sy - paintOffset, paint);
						cs[1].drawText("" + date, aw + sx2, sy2 - paintOffset, paint);
					}
				} else {
					// Empty cells get a 1dp dot 7dp across and 6dp down inside the cell, except in
					// row 0 in six-row mode.
					if (yy == 0 && is5line) {
						// skip
					} else {
						paint.setColor(confDat.cr_space);
						paint.setShadowLayer(density, density, density, confDat.cr_space_shadow);
						paint.setStyle(Style.FILL);
						cs[0].drawRect(sx + 7.0f * density, sy + 6.0f * density, sx + 8.0f * density, sy + 7.0f * density, paint);
						cs[1].drawRect(sx2 + 7.0f * density, sy2 + 6.0f * density, sx2 + 8.0f * density, sy2 + 7.0f * density, paint);
					}
				}
				++colInd;
				// Same as week = (week + 1) % 7, written as a wrap.
				if (++week >= 7) {
					week %= 7;
				}
			}
		}

		// week of the year
		if (confDat.weekNumber != 0) {
			// The shadow left over from the day numbers is cleared so week labels draw flat.
			paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
			paint.setTextSize(10.0f * density);
			paint.setTypeface(fontDefaultBold);

			paintOffset = paint.getFontMetricsInt().ascent;

			final int dsx3 = (int) (13.0f * density);
			// In six-row mode the labels start one row lower and read wWeekNum from index 1, so at
			// most five labels fit beside the lower rows.
			final int dsy3 = (ay * (is5line ? 1 : 0) + dsy + 1);
			final int dsx4 = (int) (34.0f * density);
			final int dsy4 = (ay * (is5line ? 1 : 0) + dsy2 + 1);
			final int ax3 = (int) (14.0f * density);
			int zeroCenterX3 = (int) ((ax3 - paint.measureText("0")) / 2.0f);
			int doubleZeroCenterX3 = (int) ((ax3 - paint.measureText("00")) / 2.0f);

			for (int i = 0; i < 5; ++i) {
				// The fifth label is skipped when the first cell of that row holds no day.
				if (i > 3 && (wFlag[i * 7] & 255) == 0) {
					break;
				}
				final float sy5 = i * ay + dsy3;
				final float sy6 = i * ay + dsy4;
				paint.setColor(0xffffffff);
				// Each label is black text on a white 13x10dp rounded box; the corner radius of 2
				// is in pixels.
				cs[0].drawRoundRect(new RectF(dsx3, sy5, dsx3 + 13.0f * density, sy5 + 10.0f * density), 2.0f, 2.0f, paint);
				cs[1].drawRoundRect(new RectF(dsx4, sy6, dsx4 + 13.0f * density, sy6 + 10.0f * density), 2.0f, 2.0f, paint);
				final float sy7 = sy5 - paintOffset;
				final float sy8 = sy6 - paintOffset;
				paint.setColor(0xff000000);
				int tmp = wWeekNum[i + (is5line ? 1 : 0)];
				if (tmp > 9) {
					cs[0].drawText("" + tmp, dsx3 + doubleZeroCenterX3, sy7, paint);
					cs[1].drawText("" + tmp, dsx4 + doubleZeroCenterX3, sy8, paint);
				} else {
					cs[0].drawText("" + tmp, dsx3 + zeroCenterX3, sy7, paint);
					cs[1].drawText("" + tmp, dsx4 + zeroCenterX3, sy8, paint);
				}
			}
		}

		// month / day string
		Calendar cal = Calendar.getInstance();
		// The header shows the current time moved by offsetMonth months, so the day and weekday
		// match today only when the offset is 0.
		cal.add(Calendar.MONTH, confDat.offsetMonth);
		Date date = cal.getTime();
		final int weekInd = cal.get(Calendar.DAY_OF_WEEK) - 1;
		SimpleDateFormat sdf;
		// A null locale falls back to the default locale of SimpleDateFormat.
		Locale loc = confDat.getLocale();
		if (loc != null) {
			sdf = new SimpleDateFormat("MMMM", loc);
		} else {
			sdf = new SimpleDateFormat("MMMM");
		}
		// Returns up to three runs of y, M or d in the order the pattern lists them; the header
		// loops below draw the parts in that order.
		String[] format = getDateFormat(context, confDat.dateFormat);

		paint.setColor(confDat.cr_line);
		paint.setShadowLayer(density, 2.0f * density, 2.0f * density, confDat.cr_line_shadow);
		paint.setStyle(Style.FILL);
		// The underline is drawn only on the portrait bitmap; it spans 11 to 142dp, or 11 to 105dp
		// in six-row mode.
		cs[0].drawRect(11.0f * density, 20.0f * density, (142 - 37 * (is5line ? 1 : 0)) * density, 22.0f * density, paint);

		// portrait
		paint.setTypeface(fontSerifBoldItalic);
		// Parts are laid out left to right from 15dp. sx grows by each drawn width, so a part that
		// draws nothing moves the later parts left.
		float sx = 15.0f * density;
		for (int i = 0; i < format.length; ++i) {
			if (format[i].length() <= 0) {
				continue;
			}
			if (format[i].charAt(0) == 'd') {
				// The large day number and weekday show only for the current month; other months
				// show only the year and month parts.
				if (confDat.offsetMonth == 0) {
					sdf.applyPattern("d");
					String temp = sdf.format(date);
					paint.setColor(confDat.cr_day);
					paint.setShadowLayer(density, density, density, confDat.cr_day_shadow);
					paint.setTextSize(20.0f * density);

					cs[0].drawText(temp, sx, 24.0f * density, paint);
					sx += paint.measureText(temp) + 2.0f * density;

					sdf.applyPattern("EEE");
					temp = "(" + sdf.format(date) + ")  ";
					paint.setTextSize(11.0f * density);
					cs[0].drawText(temp, sx, 21.0f * density, paint);
					sx += paint.measureText(temp);
				}
			} else if (format[i].charAt(0) == 'y') {
				// Two-digit year with an apostrophe before it and a dot after it.
				sdf.applyPattern("yy");
				String temp = "'" + sdf.format(date) + ".";
				paint.setColor(confDat.cr_yearmonth);
				paint.setShadowLayer(density, density, density, confDat.cr_yearmonth_shadow);
				paint.setTextSize(11.0f * density);
				cs[0].drawText(temp, sx, 21.0f * density, paint);
				sx += paint.measureText(temp);

			} else if (format[i].charAt(0) == 'M') {
				String temp;
				// A pattern part of one or two M letters gives the numeric month; three or more
				// give the locale's short name, with a dot added unless the name already ends in
				// one.
				if (format[i].length() <= 2) {
					sdf.applyPattern("M");
					temp = sdf.format(date) + ".";
				} else {
					sdf.applyPattern("MMM");
					temp = sdf.format(cal.getTime());
					if (temp.charAt(temp.length() - 1) != '.') {
						temp += ".";
					}
				}
				paint.setColor(confDat.cr_yearmonth);
				paint.setShadowLayer(density, density, density, confDat.cr_yearmonth_shadow);
				paint.setTextSize(11.0f * density);
				cs[0].drawText(temp, sx, 21.0f * density, paint);
				sx += paint.measureText(temp);
			}
		}

		// landscape
		float sy = 7.0f * density;
		for (int i = 0; i < format.length; ++i) {
			if (format[i].length() <= 0) {
				continue;
			}
			if (format[i].charAt(0) == 'd') {
				if (confDat.offsetMonth == 0) {
					sdf.applyPattern("d");
					String temp = sdf.format(date);
					paint.setColor(confDat.cr_day);
					paint.setShadowLayer(density, density, density, confDat.cr_day_shadow);
					paint.setTextSize(20.0f * density);

					sx = (38.0f * density - paint.measureText(temp)) / 2.0f;
					sy += -paint.getFontMetricsInt().ascent;
					cs[1].drawText(temp, sx, sy, paint);
					sy += paint.getFontMetricsInt().descent / 2;

					sdf.applyPattern("(EEE) ");
					temp = sdf.format(cal.getTime());
					paint.setTextSize(11.0f * density);
					sx = (38.0f * density - paint.measureText(temp)) / 2.0f;
					sy += -paint.getFontMetricsInt().ascent;
					cs[1].drawText(temp, sx, sy, paint);
					sy += paint.getFontMetricsInt().descent * 2;
				}
			} else if (format[i].charAt(0) == 'y') {
				// Landscape shows the four-digit year instead of the two-digit form.
				sdf.applyPattern("yyyy");
				String temp = sdf.format(date);
				paint.setColor(confDat.cr_yearmonth);
				paint.setShadowLayer(density, density, density, confDat.cr_yearmonth_shadow);
				paint.setTextSize(11.0f * density);
				sx = (38.0f * density - paint.measureText(temp)) / 2.0f;
				sy += -paint.getFontMetricsInt().ascent;
				cs[1].drawText(temp, sx, sy, paint);
				sy += paint.getFontMetricsInt().descent;

			} else if (format[i].charAt(0) == 'M') {
				String temp;
				if (format[i].length() <= 2) {
					sdf.applyPattern("M");
					temp = sdf.format(date) + " ";
				} else {
					sdf.applyPattern("MMM");
					temp = sdf.format(cal.getTime());
					if (temp.charAt(temp.length() - 1) != '.') {
						temp += " ";
					}
				}
				paint.setColor(confDat.cr_yearmonth);
				paint.setShadowLayer(density, density, density, confDat.cr_yearmonth_shadow);
				paint.setTextSize(11.0f * density);
				sx = (38.0f * density - paint.measureText(temp)) / 2.0f;
				sy += -paint.getFontMetricsInt().ascent;
				cs[1].drawText(temp, sx, sy, paint);
				sy += paint.getFontMetricsInt().descent;
			}
		}
		return bmps;
	}

	/**
	 * Density comes from DisplayMetrics defaults, not from the context's resources.
	 */
	static float getDensity() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		displayMetrics.setToDefaults();
		return displayMetrics.density;
	}

	static String[] getDateFormat(Context context, String format) {
		String[] s = { "", "", "" };
		// An empty or null setting uses the system date pattern in its localized form. "y-M-d" is
		// used only if that also comes back empty.
		if ((format == null) || (format.equals(""))) {
			java.text.DateFormat df = DateFormat.getDateFormat(context);
			SimpleDateFormat sdf = (SimpleDateFormat) df;
			format = sdf.toLocalizedPattern();
		}
		if ((format == null) || (format.equals(""))) {
			format = "y-M-d";
		}

		int length = format.length();
		// Other characters are skipped, so "MM/dd/yyyy" gives {"MM", "dd", "yyyy"}. The ++i of the
		// for loop also passes over the character right after each run. If no y, M or d is found,
		// all three stay empty and no header part is drawn.
		for (int ind = 0, i = 0; i < length; ++i) {
			char c = format.charAt(i);
			if ((c == 'y') || (c == 'M') || (c == 'd')) {
				while ((i < length) && (format.charAt(i) == c)) {
					s[ind] += c;
					++i;
				}
				if (++ind >= 3) {
					break;
				}
			}
		}
		return s;
	}

	public PendingIntent getTapActionIntent(Context context, ConfigureData confDat, int appWidgetId) {
		Intent intent = null;
		// Only the first shortcut slot is read; null is treated as "", which falls through to the
		// menu activity.
		String action = confDat.ShortCutAction[0];
		if (action == null) {
			action = "";
		}
		if (ConfigureData.TAP_WIDGETSETTING.equals(action)) {
			if (getWidgetSize().equals("2x2")) {
				intent = new Intent(context, WidgetPreference2x2.class);
			} else if (getWidgetSize().equals("3x3")) {
				intent = new Intent(context, WidgetPreference3x3.class);
			} else if (getWidgetSize().equals("4x3")) {
				intent = new Intent(context, WidgetPreference4x3.class);
			} else {
				intent = new Intent(context, WidgetPreference.class);
			}
			// The data has the form "WidgetId=17&size=2x1". Data takes part in intent equality, so
			// each widget id gets its own PendingIntent even with request code 0.
			intent.setData(Uri.parse("WidgetId=" + appWidgetId + "&size=" + getWidgetSize()));
		} else if (ConfigureData.TAP_GOOGLE_CALENDAR_M.equals(action)) {
			intent = new Intent(context, CalendarLauncher.class);
			intent.setData(Uri.parse("WidgetId=" + appWidgetId + "&size=" + getWidgetSize()));
		} else if (ConfigureData.TAP_MONTHLY_CALENDAR.equals(action)) {
			intent = new Intent(context, MonthlyCalendarActivity.class);
			intent.setData(Uri.parse("WidgetId=" + appWidgetId + "&size=" + getWidgetSize()));
		} else if (ConfigureData.TAP_EVENT_LIST.equals(action)) {
			intent = new Intent(context, EventListActivity.class);
			intent.setData(Uri.parse("WidgetId=" + appWidgetId + "&size=" + getWidgetSize()));
		} else if (ConfigureData.TAP_LAUNCH_APP.equals(action)) {
			String pkgName = confDat.ShortCutLaunchApp[0];
			PackageManager pm = context.getPackageManager();
			if (pkgName != null && !pkgName.equals("")) {
				// getLaunchIntentForPackage returns null for a package with no launcher entry, and
				// this method then returns null as well.
				intent = pm.getLaunchIntentForPackage(pkgName);
			}
		} else {
			intent = new Intent(context, MenuActivity.class);
			intent.setData(Uri.parse("WidgetId=" + appWidgetId + "&size=" + getWidgetSize()));
		}
		if (intent != null) {
			return PendingIntent.getActivity(context, 0, intent, 0);
		}
		return null;
	}

	/**
	 * The locale argument is not read; ASCII digits 0 to 9 are returned for every locale.
	 */
	static String[] getDigit(Locale loc) {
		return new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	}


}
