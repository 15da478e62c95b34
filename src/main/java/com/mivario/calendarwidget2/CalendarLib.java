/*
 * Builds the data behind a month-grid calendar view. parseDay lays out a 42-cell grid of day
 * numbers with flag bits, plus one week number per row. parseIncEvents and parseEvents collect
 * EventData for the same span from a bundled XML resource and from the system calendar provider.
 * Provider rows pass through addEventsList, which picks per-calendar or global color and display
 * settings from ConfigureData and brightens provider colors with the colorCorrection helpers. No
 * state is kept between calls: every method works on its arguments, the default time zone and
 * locale, and the content resolver.
 */
package com.mivario.calendarwidget2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import org.xmlpull.v1.XmlPullParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarLib {
    /**
     * Flag bits ORed above the day number in an iDayData cell. A day number is at most 31 and fits
     * in the low five bits, so a cell can be split back into day and flags by masking.
     */
    public static final int F_HOLIDAY = (1 << 8);
    public static final int F_TODAY = (1 << 10);
    public static final int F_OTHER_M = (1 << 11);

    /**
     * Plain selector values from 1 to 9, not bits. For example, 3 equals 1 | 2, so they can only
     * be compared, never combined or masked like the F_ flags.
     */
    public static final int fShowHolidayJP = 1;
    public static final int fShowHolidayUSA = 2;
    public static final int fShowHolidayFrance = 3;
    public static final int fShowHolidayHongKong = 4;
    public static final int fShowHolidayUK = 5;
    public static final int fShowHolidayRussia = 6;
    public static final int fShowHolidayGermany = 7;
    public static final int fShowHolidayCanada = 8;
    public static final int fShowHolidayKorea = 9;

    /**
     * Fills iDayData with a 6x7 grid for the month iOffset months from the current one, and
     * iWeekNum with one number per row. Weeks start iWeekOffset days after Sunday (0 = Sunday, 1 =
     * Monday). Returns the millis of the first filled cell. Cells are written only by index, so
     * any cell skipped keeps the value the caller put there. fWeekNum == 1 counts a week for the
     * year holding at least four of its days; bShowWeekNum also makes adjacent-month days appear.
     */
    public static final Long parseDay(int iDayData[], int iWeekNum[],
            int iOffset, int iWeekOffset, int fWeekNum, boolean bShowWeekNum, boolean bCorrectionMode) {

        // Only a positive offset clears correction mode here. A negative offset keeps it, which
        // still forces adjacent-month days on below, although the row shift itself runs only for
        // offset 0.
        if (iOffset > 0) bCorrectionMode = false;

        // The row shift in correction mode empties the bottom rows, so adjacent-month days are
        // switched on to refill the trailing cells.
        if (bCorrectionMode) bShowWeekNum = true;

        Calendar ccal = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        // Clearing drops the time of day, so cal sits at local midnight once given today's date,
        // and the millis returned are day starts.
        cal.clear();

        // Calendar.SUNDAY is 1, so an iWeekOffset of 0 makes Sunday the first weekday and 1 makes
        // it Monday.
        cal.setFirstDayOfWeek(iWeekOffset + 1);
        cal.set(ccal.get(Calendar.YEAR), ccal.get(Calendar.MONTH),
                ccal.get(Calendar.DAY_OF_MONTH));
        ccal.set(Calendar.MONTH, Calendar.JANUARY);
        ccal.set(Calendar.MONTH, Calendar.FEBRUARY);

        // Today's day of month, saved before cal moves so the F_TODAY cell can be found later.
        int tmpDay = cal.get(Calendar.DAY_OF_MONTH);
        // Moving to day 1 before adding months keeps cal on the 1st of the target month, which the
        // column count sw below is computed from.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, iOffset);
        // sw is the number of leading cells before the 1st. Example: the 1st is a Wednesday
        // (DAY_OF_WEEK 4) with a Monday start (offset 1), so sw = 3 - 1 = 2, giving Monday and
        // Tuesday from the previous month.
        int sw = cal.get(Calendar.DAY_OF_WEEK) - 1;
        sw -= iWeekOffset;
        if (sw < 0) sw += 7;
        int wc = iWeekOffset;
        int w = 0;
        int mw = 0;
        int nDay, nWeek;
        int p = 0;
        int cp = 0;

        // The row number of the 1st counts days from January 1, plus January 1's column. Example:
        // January 1 in column 4 and March 1 of a common year (day 60) gives (59 + 4) / 7 + 1 = 10.
        ccal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1);
        w = ccal.get(Calendar.DAY_OF_WEEK) - 1 - iWeekOffset;
        if (w < 0) w += 7;
        iWeekNum[0] = (((cal.get(Calendar.DAY_OF_YEAR) - 1) + w) / 7) + 1;

        // w is January 1's column counted from 1. In column 5, 6 or 7, its row holds fewer than
        // four new-year days, so that row is not week 1 and every number drops by one.
        if (fWeekNum == 1) {
            ccal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1);
            w = ccal.get(Calendar.DAY_OF_WEEK) - iWeekOffset;
            if (w <= 0) w += 7;
            if (w >= 5) iWeekNum[0]--;
        }
        // The remaining five rows follow consecutively from the first.
        for (w = 0; w < 5; w++) iWeekNum[w + 1] = iWeekNum[w] + 1;
        // first row still belongs to the last week of the previous year
        if (iWeekNum[0] <= 0) {
            // 53 under the plain rule. With fWeekNum == 1, it becomes 52 when the previous year's
            // January 1 sat in column 5 to 7. Rows 1 to 5 keep the numbers computed from the old
            // value, so an iWeekNum[0] of 0 leaves them reading 1 to 5.
            iWeekNum[0] = 53;
            if (fWeekNum == 1) {
                ccal.set(cal.get(Calendar.YEAR) - 1, Calendar.JANUARY, 1);
                w = ccal.get(Calendar.DAY_OF_WEEK) - iWeekOffset;
                if (w <= 0) w += 7;
                if (w >= 5) iWeekNum[0]--;
            }
        }

        Long firstDay = cal.getTimeInMillis();
        // Steps back sw days so firstDay and the leading day numbers come from the previous
        // month's tail.
        if (sw > 0) {
            cal.add(Calendar.DAY_OF_MONTH, -sw);

            nDay = cal.get(Calendar.DAY_OF_MONTH);

            firstDay = cal.getTimeInMillis();

            // With bShowWeekNum off, the leading cells are skipped unwritten, but p still advances
            // so the 1st lands in column sw.
            for (w = 0; w < sw; w++) {
                if (bShowWeekNum)
                    iDayData[p++] = nDay++ | F_OTHER_M;
                else
                    p++;
                wc++;
                wc %= 7;
            }

            // Returns cal to the 1st of the displayed month.
            cal.add(Calendar.DAY_OF_MONTH, sw);
        }

        // From the 1st, adding one month and subtracting one day lands on the month's last day, so
        // mw is its length, e.g. 29 for February of a leap year.
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        mw = cal.get(Calendar.DAY_OF_MONTH);
        for (w = 1; w <= mw; w++) {
            iDayData[p] = w;
            // Today is marked only in the current month; cp remembers its cell for correction
            // mode.
            if (iOffset == 0 && tmpDay == w) {
                iDayData[p] |= F_TODAY;
                cp = p;
            }
            p++;
            wc++;
            wc %= 7;
        }
        // shift rows up so that today stays within the first two weeks
        if (bCorrectionMode && iOffset == 0) {
            // While today sits in row 2 or later (cell 14+), every row moves up by one, the bottom
            // row is zeroed and the week numbers shift with it. Example: today in cell 20 needs
            // one shift and ends in cell 13. firstDay advances by 604,800,000 ms, one week.
            while (cp >= 14) {

                for (w = 7; w < 42; w++) iDayData[w - 7] = iDayData[w];
                for (w = 35; w < 42; w++) iDayData[w] = 0;
                for (w = 0; w < 5; w++) iWeekNum[w] = iWeekNum[w + 1];
                // The loop leaves w at 5, so the last row takes its old number plus one,
                // continuing the sequence.
                iWeekNum[w]++;
                cp -= 7;
                // p moves with the cells so the trailing fill starts right after the month's last
                // day.
                p -= 7;
                firstDay+=1000L*3600L*24L*7L;

            }
        }
        // cal is on the displayed month's last day. December also enters, so week numbers restart
        // at 1 in the row holding the next January 1 even when adjacent days are hidden.
        if (bShowWeekNum || cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
            int ymo = cal.get(Calendar.YEAR);
            // Moves to the last day of the following month; its year differs from ymo only when
            // the displayed month is December.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 2);
            cal.add(Calendar.DATE, -1);
            if (cal.get(Calendar.YEAR) != ymo) {
                nWeek = 1;
                // p is January 1's cell, so p / 7 is its row. Under fWeekNum == 1, a January 1 in
                // column 4, 5 or 6 leaves fewer than four new-year days in that row, so week 1
                // begins on the next row. Example: p = 32 is row 4, column 4, so week 1 goes on
                // row 5.
                w = p / 7;
                if (fWeekNum == 1 && (p % 7) > 3) w++;
                iWeekNum[w++] = nWeek++;
                for (; w < 6; w++) iWeekNum[w] = nWeek++;
            }

            if (bShowWeekNum) {
                // mw is now the next month's length; its days fill the trailing cells until the
                // grid's 42 cells are used.
                mw = cal.get(Calendar.DAY_OF_MONTH);
                for (w = 1; w <= mw; w++) {
                    iDayData[p] = w | F_OTHER_M;
                    p++;
                    wc++;
                    wc %= 7;
                    if (p >= 42) break;
                }
            }
        }

        return firstDay;

    }

    /**
     * Reads an XML resource of fixed-date events and appends to eData one all-day EventData for
     * each event whose local midnight falls in [day_start, day_end). An events element sets the
     * default type, color and shadow for the event elements after it. Each event needs year, month
     * (1 to 12) and day. An iRes of 0 means there is no resource.
     */
    public static final void parseIncEvents(int iRes,
            ArrayList<EventData> eData, Long day_start, Long day_end, Context context) {

        if (iRes == 0)
            return;

        Resources r = context.getResources();
        XmlResourceParser events = r.getXml(iRes);
        if (events == null) return;

        Calendar cal = Calendar.getInstance();
        // Clearing leaves no time of day, so cal.set below gives local midnight of the event date.
        cal.clear();

        int count = 0;
        int dtype = 0;
        int dcolor = 0;
        int dshadow = 0;

        try {

            int eventType;
            String temp;
            int etype, egcolor, eshadow;

            int ey, em, ed;
            Long times, timee;

            // Parsing runs only if the first parser event is START_DOCUMENT.
            eventType = events.next();
            String tagname;
            if (eventType == XmlPullParser.START_DOCUMENT) {

                while (true) {
                    eventType = events.next();
                    if (eventType == XmlPullParser.END_DOCUMENT)
                        break;
                    if (eventType == XmlPullParser.START_TAG) {
                        tagname = events.getName();
                        if (tagname.equals("event")) {
                            // A missing or non-numeric year, month or day throws, which ends the
                            // whole parse at the catch, keeping the events added so far.
                            ey = Integer.parseInt(events.getAttributeValue(null, "year"));
                            em = Integer.parseInt(events.getAttributeValue(null, "month")) - 1;
                            ed = Integer.parseInt(events.getAttributeValue(null, "day"));
                            temp = events.getAttributeValue(null, "type");
                            etype = temp == null ? dtype : Integer.parseInt(temp);
                            temp = events.getAttributeValue(null, "color");
                            // A value starting with 0x is read as hex, any other as decimal.
                            // Parsing as a long and casting keeps the low 32 bits, so an
                            // eight-digit ARGB value with a high alpha byte becomes a negative int
                            // instead of failing.
                            egcolor = temp == null ? dcolor : (temp.length() >= 3
                                    && temp.substring(0, 2).equals("0x") ?
                                    (int) Long.parseLong(temp.substring(2).toLowerCase(),
                                            16) : (int) Long.parseLong(temp));
                            temp = events.getAttributeValue(null, "shadow");
                            eshadow = temp == null ? dshadow : (temp.length() >= 3
                                    && temp.substring(0, 2).equals("0x") ?
                                    (int) Long.parseLong(temp.substring(2).toLowerCase(),
                                            16) : (int) Long.parseLong(temp));

                            cal.set(ey, em, ed);
                            times = cal.getTimeInMillis();
                            // The range is half-open, and the event ends 86,399,999 ms after its
                            // start, the last millisecond of that day.
                            if (times >= day_start && times < day_end) {
                                timee = times + 86400000L - 1;
                                EventData erec = new EventData(day_start, times,
                                        timee, etype, egcolor, eshadow, "");
                                // Only records whose startDay lies in 0..41 are kept, the same
                                // 42-cell range that parseDay fills.
                                if (erec.startDay >= 0
                                        && erec.startDay < 42) eData.add(erec);
                            }
                        } else if (tagname.equals("events")) {
                            temp = events.getAttributeValue(null, "default_type");
                            // A missing default attribute resets to 0 instead of keeping a value
                            // from an earlier events element.
                            dtype = temp == null ? 0 : Integer.parseInt(temp);
                            temp = events.getAttributeValue(null, "default_color");
                            dcolor = temp == null ? 0 : (temp.length() >= 3
                                    && temp.substring(0, 2).equals("0x") ?
                                    (int) Long.parseLong(temp.substring(2).toLowerCase(),
                                            16) : (int) Long.parseLong(temp));
                            temp = events.getAttributeValue(null, "default_shadow");
                            dshadow = temp == null ? 0 : (temp.length() >= 3
                                    && temp.substring(0, 2).equals("0x") ?
                                    (int) Long.parseLong(temp.substring(2).toLowerCase(),
                                            16) : (int) Long.parseLong(temp));
                        }
                    }
                    // Stops after about ten thousand parser events, whatever the content.
                    if (count > 10000) {
                        break;
                    }
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The parser is closed on every path, including after a parse exception.
            events.close();
        }
    }

    /**
     * Appends EventData, via addEventsList, for calendar instances overlapping day_start to
     * day_end. API 14 and up query the instances table of the com.android.calendar authority once.
     * Older releases query the legacy authority and then the newer one, appending both results,
     * and fall back to the events table when the last counted query found nothing. Query failures
     * are swallowed, leaving eData as far as it got.
     */
    public static final void parseEvents(ConfigureData config, ArrayList<EventData> eData,
            Long day_start, Long day_end, Context context) {

        int uAllDayEvent = config.fEventEffectAllDay;
        int uTimeEvent = config.fEventEffectTimed;
        int timamove = 0;
        int datamove = 0;
        boolean fTimeEvent = uTimeEvent != 0;
        boolean fAllDayEvent = uAllDayEvent != 0;

        Calendar cal = Calendar.getInstance();
        cal.clear();

        int adjust = 0;
        int cnt = 0;
        // Both shift values are 0, so adjust stays 0 and the query window is exactly day_start to
        // day_end.
        if (timamove != 0 || datamove != 0)
            adjust = 86400000;

        // The raw offset excludes daylight saving; addEventsList subtracts it from all-day times.
        int rawOffset = cal.getTimeZone().getRawOffset();

        String projection[] = null;
        Uri.Builder builder;
        ContentResolver cr;

        if (Build.VERSION.SDK_INT>=14) {
            try {
                // The order matters: addEventsList reads columns by position, with color at index
                // 2 and calendar_id at 5.
                projection = new String[] {
                        "begin", "end", "calendar_color", "allDay", "title", "calendar_id"
                };
                builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
                ContentUris.appendId(builder, day_start-adjust);
                ContentUris.appendId(builder, day_end+adjust);
                cr = context.getContentResolver();
                // No filter is used here; calendar choice and the timed or all-day settings are
                // applied per row in addEventsList.
                Cursor c = cr.query(builder.build(), projection, "", null, "begin");
                addEventsList(config, day_start, rawOffset, c, eData);
                c.close();
            } catch (Exception e) {
            }
        } else {
            // Example: fSelectedOnly with only timed events enabled gives "selected=1 AND
            // allDay=0". With both kinds on or both off, there is no allDay term.
            String select = "";
            if (config.fSelectedOnly)
                select = "selected=1";

            if (fTimeEvent && !fAllDayEvent)
                select += (select.equals("") ? "" : " AND ") + "allDay=0";
            else if (!fTimeEvent && fAllDayEvent)
                select += (select.equals("") ? "" : " AND ") + "allDay!=0";

            try {
                builder = Uri.parse("content://calendar/instances/when").buildUpon();
                ContentUris.appendId(builder, day_start-adjust);
                ContentUris.appendId(builder, day_end+adjust);
                cr = context.getContentResolver();
                Cursor c = cr.query(builder.build(), new String[]{"begin", "end",
                                "color", "allDay", "title", "calendar_id"},
                        select, null, "begin");
                cnt = c.getCount();
                addEventsList(config, day_start, rawOffset, c, eData);
                c.close();
            } catch (Exception e) {
            }

            try {
                builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
                ContentUris.appendId(builder, day_start-adjust);
                ContentUris.appendId(builder, day_end+adjust);
                cr = context.getContentResolver();
                Cursor c = cr.query(builder.build(), new String[]{"begin", "end",
                                "color", "allDay", "title", "calendar_id"},
                        select, null, "begin");
                // When this query reaches getCount, it overwrites cnt, so the fallback follows the
                // newer authority's result; otherwise it follows the legacy one's, or 0 if neither
                // got there.
                cnt = c.getCount();
                addEventsList(config, day_start, rawOffset, c, eData);
                c.close();
            } catch (Exception e) {
            }

            // fall back to the events table when no instances were found
            if (cnt == 0) {
                // This is an overlap test: an event counts if it ends at or after the window start
                // and starts before the window end.
                String where = "("+(day_start-adjust)+"<=dtend AND dtstart<"+(day_end+adjust)+")";
                if (config.fSelectedOnly)
                    where+=" AND selected=1";

                // The existing condition is wrapped in parentheses so the appended AND applies to
                // all of it.
                if (fTimeEvent && !fAllDayEvent)
                    where="("+where+") AND allDay=0";
                else if (!fTimeEvent && fAllDayEvent)
                    where="("+where+") AND allDay!=0";

                try {
                    Uri uri = Uri.parse("content://calendar/events");
                    cr = context.getContentResolver();
                    Cursor c = cr.query(uri, new String[]{"dtstart", "dtend",
                                    "color", "allDay", "title", "calendar_id"},
                            where, null, "dtstart");
                    addEventsList(config, day_start, rawOffset, c, eData);
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A correction value other than 1 or 2 returns the color unchanged.
     */
    public static int colorCorrection(int colorin, int correction) {

        if (correction == 1)
            colorin = colorCorrection1(colorin);
        else if (correction == 2)
            colorin = colorCorrection2(colorin);
        return colorin;

    }

    /**
     * Brightens each RGB channel by half its value, capped at 0xff. The alpha byte is dropped, so
     * the result has alpha 0. Example: 0x804020 becomes 0xC06030, while a red of 0xC0 would reach
     * 0x120 and is capped at 0xFF.
     */
    public static int colorCorrection1(int colorin) {

        int cr = 0;

        int w = colorin & 0xff0000;
        // Halving can spill a bit into the next lower channel: 0x810000 / 2 is 0x408000. The mask
        // keeps 0x400000, so green is untouched.
        w += (w / 2) & 0xff0000;
        // A sum above the channel mask means it carried past 0xff, so the channel is set to full.
        if (w > 0xff0000)
            cr |= 0xff0000;
        else
            cr |= w;

        w = colorin & 0xff00;
        w += (w / 2) & 0xff00;
        if (w > 0xff00)
            cr |= 0xff00;
        else
            cr |= w;

        w = colorin & 0xff;
        w += (w / 2) & 0xff;
        if (w > 0xff)
            cr |= 0xff;
        else
            cr |= w;

        return cr;
    }

    /**
     * Doubles each RGB channel, capped at 0xff, and drops alpha. Example: 0x406090 becomes
     * 0x80C0FF, since blue 0x90 doubles to 0x120 and is capped. Red at most doubles to 0x1FE0000,
     * so the int never overflows.
     */
    public static int colorCorrection2(int colorin) {

        int cr = 0;

        int w = colorin & 0xff0000;
        w += w;
        if (w > 0xff0000)
            cr |= 0xff0000;
        else
            cr |= w;

        w = colorin & 0xff00;
        w += w;
        if (w > 0xff00)
            cr |= 0xff00;
        else
            cr |= w;

        w = colorin & 0xff;
        w += w;
        if (w > 0xff)
            cr |= 0xff;
        else
            cr |= w;

        return cr;
    }

    /**
     * Turns each cursor row into an EventData appended to eData, reading columns by position: 0
     * begin, 1 end, 2 color, 3 allDay, 4 title, 5 calendar_id. A calendar in config.calendars not
     * marked fDefault supplies its own color and settings. Otherwise the provider color, adjusted
     * by the configured correction and made opaque, is used with the global settings. A setting of
     * 0 drops that kind of event; a nonzero one is passed on as the event type. The cursor is left
     * open.
     */
    public static final void addEventsList(ConfigureData config, Long day_start, int tzo,
            Cursor c, ArrayList<EventData> eData) {

        int timamove = 0;
        int datamove = 0;
        // Both shifts stay 0, so day_start is used unshifted.
        timamove = timamove * 3600 * 1000;
        datamove = datamove * 86400 * 1000;

        int userCorrection = config.fEventColorCorrection;

        int fAllDayEvent = config.fEventEffectAllDay;
        int fTimeEvent = config.fEventEffectTimed;

        if (c == null)
            return;
        int count = c.getCount();
        if (count > 0) {
            c.moveToFirst();

            int event_color = 0;
            int calendar_id;
            int calx;
            int calcnt = config.calendars.size();

            for (int i = 0; i < count; i++) {
                calendar_id = c.getInt(5);
                calx = 0;

                // Linear search by calendar id; calx reaching calcnt means "use the global
                // settings".
                for (; calx < calcnt; calx++) {
                    CalendarsData cd = config.calendars.get(calx);
                    if (cd.id == calendar_id) {
                        if (cd.fDefault) {
                            // use the global settings for this calendar
                            calx = calcnt;
                        } else {
                            event_color = cd.color;
                            fAllDayEvent = cd.fAllDay;
                            fTimeEvent = cd.fTimed;
                        }
                        break;
                    }
                }
                // Reached both for an fDefault calendar and for a calendar_id with no entry in
                // config.calendars.
                if (calx == calcnt) {
                    event_color = (0xff000000 | CalendarLib.colorCorrection(c.getInt(2), userCorrection));
                    fAllDayEvent = config.fEventEffectAllDay;
                    fTimeEvent = config.fEventEffectTimed;
                }

                if (c.getInt(3) == 0) {
                    if (fTimeEvent != 0) {
                        // Timed instances keep the provider's millis unchanged.
                        EventData er = new EventData(day_start-timamove, c.getLong(0), c.getLong(1),
                                fTimeEvent, event_color, 0, c.getString(4), false);
                        eData.add(er);
                    }
                } else {
                        if (fAllDayEvent != 0) {
                            // All-day instances are stored at UTC midnight; subtracting the raw
                            // offset moves them to local midnight. Example: at UTC+9, 32,400,000
                            // ms are subtracted.
                            EventData er = new EventData(day_start-timamove, c.getLong(0)-tzo, c.getLong(1)-tzo,
                                    fAllDayEvent, event_color, 0, c.getString(4), true);
                            eData.add(er);
                        }
                }
                c.moveToNext();
            }
        }
    }

    /**
     * Fills ca with one string map per calendar row, trying the newer authority first and the
     * legacy one only if the first query returns null. Returns the cursor's row count, or 0 when
     * there are no rows; ca is cleared only when rows exist. Colors are brightened with
     * colorCorrection1, made opaque and stored as decimal strings, and data is put as null.
     */
    public static final int _getCalendars(Context context, ArrayList<HashMap<String, String>> ca) {
        ContentResolver cr = context.getContentResolver();
        Cursor cs = cr.query(Uri.parse("content://com.android.calendar/calendars").buildUpon().build(),
                null, "", null, "");
        if(cs==null)
            cs = cr.query(Uri.parse("content://calendar/calendars").buildUpon().build(),
                    null, "", null, "");
        if (cs == null || cs.getCount() <= 0) {
            if (cs != null) cs.close();
            return 0;
        }

        int cnt = cs.getCount();
        ca.clear();
        int cscol_id, cscol_url, cscol_color, cscol_displayName, cscol_selected;
        try {
            cscol_id = cs.getColumnIndex("_id");
            cscol_url = cs.getColumnIndex("url");
            cscol_color = cs.getColumnIndex("color");
            cscol_displayName = cs.getColumnIndex("displayName");
            cscol_selected = cs.getColumnIndex("selected");
        } catch (java.lang.Exception e) {
            return 0;
        }

        for (int i = 0; i < cnt; i++) {
            if (!cs.moveToNext()) {
                break;
            }
            HashMap<String, String> ci = new HashMap<String, String>();
            ci.put("id", cs.getString(cscol_id));
            ci.put("url", cs.getString(cscol_url));
            ci.put("color", Integer.toString(0xff000000 | colorCorrection1(cs.getInt(cscol_color))));
            ci.put("displayName", cs.getString(cscol_displayName));
            ci.put("selected", cs.getString(cscol_selected));
            ci.put("data", null);
            ca.add(ci);
        }
        cs.close();
        // This is the cursor's count, even if the loop stopped early.
        return cnt;

    }

    /**
     * Rebuilds calendars from the calendar provider and returns the number of entries, or 0. API
     * 14 and up read only calendars that sync events, with columns taken by projection position.
     * Older releases look columns up by name, as _getCalendars does. Each entry's color starts
     * equal to defColor: the provider color brightened by colorCorrection1 and made opaque.
     */
    public static final int getCalendars(Context context, ArrayList<CalendarsData> calendars) {
        ContentResolver cr = context.getContentResolver();
        Cursor cs = null;
        boolean bCalFinded = false;
        if (Build.VERSION.SDK_INT >= 14) {
            // Cleared up front here, so a null cursor leaves the list empty. The older path clears
            // it only when rows are found.
            calendars.clear();

            final String[] EVENT_PROJECTION = new String[]{
                    "_id",
                    "account_name",
                    "calendar_color",
                    "calendar_displayName",
                    "visible",
                    "sync_events"
            };

            final String selection = "(sync_events != 0)";

            cs = cr.query(Uri.parse("content://com.android.calendar/calendars").buildUpon().build(),
                    EVENT_PROJECTION, selection, null, null);
            if (cs == null) return 0;

            while (cs.moveToNext()) {
                CalendarsData ci = new CalendarsData();
                ci.id = cs.getInt(0);
                // The account name goes into url, and the visible column decides fSelected.
                ci.url = cs.getString(1);
                ci.defColor = 0xff000000 | colorCorrection1(cs.getInt(2));
                ci.color = ci.defColor;
                ci.dName = cs.getString(3);
                ci.fSelected = (cs.getInt(4) > 0) ? true : false;
                calendars.add(ci);
            }
            cs.close();
            return calendars.size();
        }
        // bCalFinded is still false here, so older releases always try the newer authority first.
        if (!bCalFinded) {
            cs = cr.query(Uri.parse("content://com.android.calendar/calendars").buildUpon().build(),
                    null, "", null, "");
        }
        if (cs == null) cs = cr.query(Uri.parse("content://calendar/calendars").buildUpon().build(),
                    null, "", null, "");
        if (cs == null || cs.getCount() <= 0) {
            if (cs != null) cs.close();
            return 0;
        }

        int cnt = cs.getCount();
        calendars.clear();
        int cscol_id, cscol_url, cscol_color, cscol_displayName, cscol_selected;
        try {
            cscol_id = cs.getColumnIndex("_id");
            cscol_url = cs.getColumnIndex("url");
            cscol_color = cs.getColumnIndex("color");
            cscol_displayName = cs.getColumnIndex("displayName");
            cscol_selected = cs.getColumnIndex("selected");
        } catch (java.lang.Exception e) {
            return 0;
        }

        for (int i = 0; i < cnt; i++) {
            if (!cs.moveToNext()) {
                break;
            }
            CalendarsData ci = new CalendarsData();
            ci.id = cs.getInt(cscol_id);
            ci.url = cs.getString(cscol_url);
            ci.defColor = 0xff000000 | colorCorrection1(cs.getInt(cscol_color));
            ci.color = ci.defColor;
            ci.dName = cs.getString(cscol_displayName);
            ci.fSelected = (cs.getInt(cscol_selected) > 0) ? true : false;
            calendars.add(ci);
        }
        cs.close();
        return cnt;

    }

    /**
     * Returns an open cursor of instances that begin strictly after from. It tries the newer
     * instances authority, then the legacy one, for from to from + interval, then the legacy
     * events table with only dtstart > from and no upper bound. The first query with rows wins,
     * and the caller must close it; null means nothing was found. Columns follow the addEventsList
     * order, with selected added at index 6.
     */
    public static final Cursor getNearEvents(Context context, long interval, Long from) {
        Long to = from + interval;
        String select;

        int timamove = 0;
        int datamove = 0;
        int adjust = 0;
        int cnt = 0;
        if (timamove != 0 || datamove != 0)
            adjust = 86400000;

        Uri.Builder builder;
        ContentResolver cr;
        Cursor c;

        try {
            Uri url = Uri.withAppendedPath(Uri.parse("content://com.android.calendar/instances/when"),
                            String.format("%d/%d", from, to));
            final String WHERE_RANGE = "begin>" + from;
            cr = context.getContentResolver();
            c = cr.query(url, new String[]{"begin", "end",
                            "color", "allDay", "title", "calendar_id", "selected"},
                    WHERE_RANGE, null, "begin");
            // An empty cursor is closed before the next source is tried.
            cnt = c.getCount();
            if (cnt > 0)
                return c;
            c.close();
        } catch (Exception e) {
        }

        try {
            builder = Uri.parse("content://calendar/instances/when").buildUpon();
            ContentUris.appendId(builder, from-adjust);
            ContentUris.appendId(builder, to+adjust);
            final String WHERE_RANGE = "begin>" + from;
            cr = context.getContentResolver();
            c = cr.query(builder.build(), new String[]{"begin", "end",
                            "color", "allDay", "title", "calendar_id", "selected"},
                    WHERE_RANGE, null, "begin");
            cnt = c.getCount();
            if (cnt > 0)
                return c;
            c.close();
        } catch (Exception e) {
        }

        if (cnt == 0) {
            select = "dtstart>" + from;
            try {
                Uri uri = Uri.parse("content://calendar/events");
                cr = context.getContentResolver();
                c = cr.query(uri, new String[]{"dtstart", "dtend",
                                "color", "allDay", "title", "calendar_id", "selected"},
                        select, null, "dtstart");
                if (c.getCount() > 0)
                    return c;
                c.close();
            } catch (Exception e) {
            }
        }
        return null;

    }

    /**
     * Reads utcTime's wall-clock fields in UTC, then reinterprets the same fields in the default
     * zone. Example: 00:00 UTC on some date becomes 00:00 local on that date, 9 hours earlier in
     * millis at UTC+9.
     */
    static long convertUtcToLocal(Time recycle, long utcTime) {
        if (recycle == null) {
            recycle = new Time();
        }
        recycle.timezone = Time.TIMEZONE_UTC;
        recycle.set(utcTime);
        // A caller-supplied recycle object is changed and keeps the default zone afterward.
        recycle.timezone = TimeZone.getDefault().getID();
        // normalize(true) ignores the isDst field and works it out again for the new zone.
        return recycle.normalize(true);
    }

    /**
     * Writes seven weekday names, Sunday first, into strWeekFull and, when strWeek is not null,
     * English names into strWeek. Outside an English default locale, each full entry pairs the
     * local name with the English one in parentheses. Both arrays need at least seven slots.
     */
    static void getWeekName(String[] strWeek, String[] strWeekFull) {

        boolean bEnglish = false;
        String loc = Locale.getDefault().toString();
        // A locale string such as "fr_FR" is cut to its language code.
        if (loc.length() > 2)
            loc = loc.substring(0, 2);
        if (loc != null && loc.equalsIgnoreCase("en"))
            bEnglish = true;

        Calendar cal = Calendar.getInstance();
        int w = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK is 1 on Sunday, so moving back w - 1 days lands on this week's Sunday; on a
        // Wednesday (4), that is 3 days back.
        cal.add(Calendar.DAY_OF_MONTH, 1 - w);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE");
        for (w = 0; w < 7; w++) {
            if (strWeek != null)
                strWeek[w] = sdf.format(cal.getTime());
            if (bEnglish) {
                strWeekFull[w] = sdf.format(cal.getTime());
            } else {
                strWeekFull[w] = sdf2.format(cal.getTime()) + " ("
                        + sdf.format(cal.getTime()) + ")";
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Writes the seven local weekday names into strWeekFull, Sunday first, by the same step back
     * to this week's Sunday.
     */
    static void getWeekName(String[] strWeekFull) {

        Calendar cal = Calendar.getInstance();
        int w = cal.get(Calendar.DAY_OF_WEEK);
        cal.add(Calendar.DAY_OF_MONTH, 1 - w);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        for (w = 0; w < 7; w++) {
            strWeekFull[w] = sdf.format(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Expects "ll_CC": the first two characters are the language and everything from index 3 is
     * the country. Example: "fr_FR" names France in the default locale's language, e.g. "France".
     * A nonempty string shorter than 5 characters is returned as is, and null or empty gives
     * "none".
     */
    public static String getDisplayCountry(String lloc) {
        String p;

        if (lloc != null && !lloc.equals("") && lloc.length() >= 5) {
            String l = lloc.substring(0, 2);
            String c = lloc.substring(3);
            Locale lc = new Locale(l, c);
            p = lc.getDisplayCountry();
            // Falls back to the raw country code when no display name exists.
            if (p == null || p.equals("")) p = c;
        } else if (lloc != null && !lloc.equals("")) p = lloc;
        else {
            p = "none";
        }
        return p;
    }

    /**
     * Launches the first installed activity among four explicit calendar components, checked in
     * order. When start_time is above 0, three of them get it as the beginTime extra, and two of
     * those also get DETAIL_VIEW. The second is started with ACTION_MAIN and no time. Nothing
     * happens if none resolves, and a failed launch is ignored.
     */
    static void startCalendar(Activity activity, long start_time) {

        Intent it = packageCheck(activity, "com.android.calendar",
                "com.android.calendar.LaunchActivity");
        if (it != null) {
            it.setAction(Intent.ACTION_VIEW);
            if (start_time > 0) {
                it.putExtra("beginTime", start_time);
                it.putExtra("DETAIL_VIEW", true);
            }
        }

        if (it == null) {
            it = packageCheck(activity, "com.htc.calendar",
                    "com.htc.calendar.MonthActivity");
            if (it != null) {
                it.setAction(Intent.ACTION_MAIN);
            }
        }

        if (it == null) {
            it = packageCheck(activity, "com.google.android.calendar",
                    "com.android.calendar.LaunchActivity");
            if (it != null) {
                it.setAction(Intent.ACTION_VIEW);
                if (start_time > 0) {
                    it.putExtra("beginTime", start_time);
                }
            }
        }

        if (it == null) {
            it = packageCheck(activity, "jp.co.sharp.android.scheduler",
                    "jp.co.sharp.android.scheduler.CalendarActivity");
            if (it != null) {
                it.setAction(Intent.ACTION_VIEW);
                if (start_time > 0) {
                    it.putExtra("beginTime", start_time);
                    it.putExtra("DETAIL_VIEW", true);
                }
            }
        }

        if (it != null) {
            try {
                activity.startActivity(it);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns an explicit intent for the component only if the package manager resolves it with
     * MATCH_DEFAULT_ONLY, otherwise null. No action is set; the caller sets it.
     */
    static Intent packageCheck(Context context, String pkgname, String clsname) {
        Intent it = new Intent();
        it.setComponent(new ComponentName(pkgname, clsname));

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolved = pm.queryIntentActivities(it,
                PackageManager.MATCH_DEFAULT_ONLY);

        return (resolved.size() > 0) ? it : null;
    }

}
