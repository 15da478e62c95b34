/*
 * Holds one widget's display settings as public fields, gives them defaults through initData and
 * setDefaultColor, and moves them to and from SharedPreferences under the key constants declared
 * here. The no-argument constructor builds name-to-resource lookup tables and resets every field
 * to its default. The other constructors then read stored values over those defaults, so any key
 * that was never saved keeps its default. Saving writes every field plus the installed version
 * code, and loading reads that code back into version, where -1 means nothing was saved. Indexed
 * settings (calendars, weekday colors, shortcuts) are stored as a key prefix followed by their
 * index.
 */
package com.mivario.calendarwidget2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ConfigureData {
	public static final String PREF_APP_VER   = "app_ver";

	public static final String PREF_OFFSET_MONTH = "offset_month";
	public static final String PREF_START_WEEK   = "start_week";
	public static final String PREF_EARLY_DISPLAY= "early_display";
	public static final String PREF_FILL_SPACE   = "fill_space";
	public static final String PREF_WEEK_NUMBER  = "week_number";

	public static final String PREF_BACKGROUND   = "background";
	public static final String PREF_INCLUDE_EVENT= "include_event";
	public static final String PREF_DATE_FORMAT  = "date_format";
	public static final String PREF_SHOW_EVENT = "show_calendar_event";
	public static final String PREF_EVENT_CORRECT = "event_correct";
	public static final String PREF_EVENT_ALLDAY = "event_allday";
	public static final String PREF_EVENT_TIMED  = "event_timed";
	public static final String PREF_SELECTED_ONLY= "event_selected_only";
	
	public static final String PREF_CALENDARS_COUNT = "calendars_count";
	/**
	 * These are prefixes: the stored key adds the calendar's list position, such as
	 * "calendars_id_0", and PREF_CALENDARS_COUNT tells how many positions to read back.
	 */
	public static final String PREF_CALENDARS_ID_ = "calendars_id_";
	public static final String PREF_CALENDARS_URL_ = "calendars_url_";
	public static final String PREF_CALENDARS_COLOR_ = "calendars_color_";
	public static final String PREF_CALENDARS_DNAME_ = "calendars_dname_";
	public static final String PREF_CALENDARS_SELECTED_ = "calendars_selected_";
	public static final String PREF_CALENDARS_DATA_ = "calendars_data_";
	
	public static final String PREF_CLR_YM_P       = "color_ym_paint";
	public static final String PREF_CLR_YM_S       = "color_ym_shadow";
	public static final String PREF_CLR_DAY_P      = "color_day_paint";
	public static final String PREF_CLR_DAY_S      = "color_day_shadow";
	public static final String PREF_CLR_LINE_P     = "color_line_paint";
	public static final String PREF_CLR_LINE_S     = "color_line_shadow";
	public static final String PREF_CLR_TODAY_P    = "color_today_paint";
	public static final String PREF_CLR_TODAY_S    = "color_today_shadow";
	public static final String PREF_CLR_SPACE_P    = "color_space_paint";
	public static final String PREF_CLR_SPACE_S    = "color_space_shadow";
	public static final String PREF_CLR_WEEKNUM_P  = "color_weeknum_paint";
	public static final String PREF_CLR_WEEKNUM_S  = "color_weeknum_shadow";
	/**
	 * Weekday color keys add an index from 0 to 6, giving for example "color_week_paint_3".
	 */
	public static final String PREF_CLR_WEEK_P     = "color_week_paint_";
	public static final String PREF_CLR_WEEK_S     = "color_week_shadow_";

	public static final String PREF_LANGUAGE = "language";

	/**
	 * Shortcut keys add a slot index from 0 to 7, and the TAP_ strings below are the values an
	 * action slot can hold.
	 */
	public static final String PREF_SHORTCUT_ACTION = "shortcut_action_";
	public static final String PREF_SHORTCUT_LAUNCH_APP = "shortcut_launch_app_";
	public static final String TAP_MONTHLY_CALENDAR = "MonthlyCalendar";
	public static final String TAP_EVENT_LIST = "EventList";
	public static final String TAP_WIDGETSETTING = "WidgetSetting";
	public static final String TAP_GOOGLE_CALENDAR_M = "GoogleCalendarM";
	public static final String TAP_WIDGET_REFRESH = "WidgetRefresh";
	public static final String TAP_LAUNCH_APP = "LaunchApp";
	public static final String TAP_POPUP_MENU = "PopupMenu";
	public static final String TAP_ALL_SETTING_CLEAR = "AllWidgetSettingClear";
	
	public static final String PREF_BUILTIN_FONT = "builtin_font";

	/**
	 * Version code read from storage; it stays -1 in a fresh instance and when no settings file
	 * has been written.
	 */
	public int version;
	
	/**
	 * Maps bgImage names to drawable IDs; getBackgroundResID looks names up here.
	 */
	public HashMap<String, Integer> background;
	/**
	 * Maps the COUNTRIES codes to XML event resources; getIncludeEventResID looks incEvent up
	 * here.
	 */
	public HashMap<String, Integer> includeEvents;
	
	public int offsetMonth;
	public int startWeek;
	public boolean fEarlyDisplay;
	public boolean fFillSpace;
	public int weekNumber;
	
	public String bgImage;
	public String incEvent;
	public String dateFormat;
	public boolean fShowCalendarEvent;
	public int fEventColorCorrection;
	public int fEventEffectAllDay;
	public int fEventEffectTimed;
	public boolean fSelectedOnly;
	
	public int cr_yearmonth;
	public int cr_yearmonth_shadow;
	public int cr_day;
	public int cr_day_shadow;
	public int cr_line;
	public int cr_line_shadow;
	public int cr_weeknum;
	public int cr_weeknum_shadow;
	public int cr_space;
	public int cr_space_shadow;
	public int cr_today;
	public int cr_today_shadow;
	/**
	 * Seven ARGB colors each, one per weekday index, stored under PREF_CLR_WEEK_P/S plus that
	 * index.
	 */
	public int[] cr_week;
	public int[] cr_week_shadow;
	
	public ArrayList<CalendarsData> calendars;
	/**
	 * Parallel 8-slot arrays: ShortCutLaunchApp[i] holds the package that goes with
	 * ShortCutAction[i].
	 */
	public String[] ShortCutAction;
	public String[] ShortCutLaunchApp;
	public String language;
	public boolean fBuiltinFont;
	
	public ConfigureData(){
		background = new HashMap<String, Integer>();
		background.put("bg1_black", R.drawable.bg1_black);
		background.put("bg1_blue" , R.drawable.bg1_blue);
		background.put("bg1_green", R.drawable.bg1_green);
		background.put("bg1_red"  , R.drawable.bg1_red);
		background.put("bg2_black", R.drawable.bg2_black);
		background.put("bg2_white", R.drawable.bg2_white);

		includeEvents = new HashMap<String, Integer>();
		// COUNTRIES is a static field, so it is set up at class load and is already filled when
		// this constructor runs, even though it is declared further down.
		includeEvents.put(COUNTRIES[0], R.xml.events_en_ca);
		includeEvents.put(COUNTRIES[1], R.xml.events_fr_fr);
		includeEvents.put(COUNTRIES[2], R.xml.events_de_de);
		includeEvents.put(COUNTRIES[3], R.xml.events_ja_jp);
		includeEvents.put(COUNTRIES[4], R.xml.events_ko_kr);
		includeEvents.put(COUNTRIES[5], R.xml.events_ru_ru);
		includeEvents.put(COUNTRIES[6], R.xml.events_en_gb);
		includeEvents.put(COUNTRIES[7], R.xml.events_en_us);
		
		// -1 marks "not loaded"; initData does not reset it, so only loadPreferences or this line
		// change it.
		version = -1;
		
		initData();
	}
	
	public ConfigureData(Context context, int AppWidgetId){
		this();
		
		// Reads the file for this widget ID; when no saved version is found, it also sets up the
		// launch-app shortcut in slot 4.
		loadPreferences(context, AppWidgetId);
	}
	
	public ConfigureData(SharedPreferences prefs) {
		this();
		
		// Reads the given preferences directly; unlike the widget-ID path, it adds no launch-app
		// shortcut default.
		loadPreferences(prefs);
	}
	
	/**
	 * Also replaces the calendars list and the shortcut arrays with new objects, so references
	 * taken before a call no longer see the current values.
	 */
	public void initData(){
		bgImage = "bg2_black";
		incEvent = "";
		dateFormat = "";
		offsetMonth = 0;
		startWeek = 0;
		fEarlyDisplay = false;
		fFillSpace = false;
		weekNumber = 0;

		fShowCalendarEvent = false;
		fEventColorCorrection = 2;
		fEventEffectAllDay = 1;
		fEventEffectTimed  = 0;
		fSelectedOnly = false;

		// This replaces the cr_week arrays too, which the 7-step load and save loops rely on for
		// their length.
		setDefaultColor();

		calendars = new ArrayList<CalendarsData>();
		
		ShortCutAction = new String[] {
				"",
				ConfigureData.TAP_MONTHLY_CALENDAR,
				ConfigureData.TAP_EVENT_LIST,
				ConfigureData.TAP_WIDGETSETTING,
				"",
				"",
				"",
				""
		};
		// All eight slots start null and stay null unless a saved value or the caller fills them.
		ShortCutLaunchApp = new String[8];
		
		language = "";
		
		// The built-in font defaults on only for the device models that isIS01 recognizes.
		fBuiltinFont = isIS01();
	}

	/**
	 * Light text and lines over near-black opaque shadows.
	 */
	public void setDefaultColor(){
		cr_yearmonth        = 0xffeeeeee;
		cr_yearmonth_shadow = 0xff010101;
		cr_day              = 0xffeeeeee;
		cr_day_shadow       = 0xff010101;
		cr_line             = 0xff808080;
		cr_line_shadow      = 0xff010101;
		cr_weeknum          = 0xff000000;
		cr_weeknum_shadow   = 0xffffffff;
		cr_space            = 0xffffffff;
		cr_space_shadow     = 0xff010101;
		cr_today            = 0xffe5b700;
		cr_today_shadow     = 0xffff0000;
		
		cr_week        = new int[] { 0xffff7070, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb0b0ff};
		cr_week_shadow = new int[] { 0xff010101, 0xff010101, 0xff010101, 0xff010101, 0xff010101, 0xff010101, 0xff010101};
	}

	/**
	 * Dark text with shadows whose alpha byte is 0, so they draw fully transparent; today's colors
	 * match setDefaultColor.
	 */
	public void setDefaultColorW(){
		cr_yearmonth        = 0xff000000;
		cr_yearmonth_shadow = 0x00000000;
		cr_day              = 0xff000000;
		cr_day_shadow       = 0x00000000;
		cr_line             = 0xffb0b0d0;
		cr_line_shadow      = 0x00000000;
		cr_weeknum          = 0xffffffff;
		cr_weeknum_shadow   = 0xff000000;
		cr_space            = 0xff000000;
		cr_space_shadow     = 0x00000000;
		cr_today            = 0xffe5b700;
		cr_today_shadow     = 0xffff0000;
		
		cr_week        = new int[] { 0xffff3030, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff3030ff};
		cr_week_shadow = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000};
	}
	
	private void loadPreferences(Context context, int AppWidgetId){
		// The file name is the package name plus ".widget" and the ID, so widget 5 reads
		// "<package>.widget5" and each widget keeps separate settings.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".widget" + AppWidgetId, Context.MODE_PRIVATE);
		loadPreferences(prefs);

		// no saved settings yet: default shortcut launches this app
		if (version == -1) {
			ShortCutAction[4] = ConfigureData.TAP_LAUNCH_APP;
			ShortCutLaunchApp[4] = context.getPackageName();
		}
	}
	
	private void loadPreferences(SharedPreferences prefs){
		// Unlike the other reads, the fallback here is a literal -1 rather than the current field,
		// so a missing key always shows up as "never saved".
		version        = prefs.getInt   (PREF_APP_VER,        -1);
		
		// Each fallback is the current field value, so a missing key keeps the default set by
		// initData.
		offsetMonth    = prefs.getInt   (PREF_OFFSET_MONTH,   offsetMonth);
		startWeek      = prefs.getInt   (PREF_START_WEEK,     startWeek);
		weekNumber     = prefs.getInt   (PREF_WEEK_NUMBER,    weekNumber);
		fEarlyDisplay  = prefs.getBoolean(PREF_EARLY_DISPLAY, fEarlyDisplay);
		fFillSpace     = prefs.getBoolean(PREF_FILL_SPACE,    fFillSpace);
		
		bgImage        = prefs.getString(PREF_BACKGROUND,     bgImage);
		incEvent       = prefs.getString(PREF_INCLUDE_EVENT,  incEvent);
		dateFormat     = prefs.getString(PREF_DATE_FORMAT,    dateFormat);
		fEventColorCorrection= prefs.getInt(PREF_EVENT_CORRECT, fEventColorCorrection);
		fEventEffectAllDay= prefs.getInt(PREF_EVENT_ALLDAY,   fEventEffectAllDay);
		fEventEffectTimed = prefs.getInt(PREF_EVENT_TIMED,    fEventEffectTimed);
		fSelectedOnly = prefs.getBoolean(PREF_SELECTED_ONLY,  fSelectedOnly);
		fShowCalendarEvent= prefs.getBoolean(PREF_SHOW_EVENT, fShowCalendarEvent);
		
		// Cleared first so that loading twice does not append the same calendars again.
		calendars.clear();
		// Positions with no stored ID are skipped, so the list can be shorter than count: with
		// count 3 and no id_1, two entries load, and the next save writes them back as positions 0
		// and 1 with count 2.
		int count = prefs.getInt(PREF_CALENDARS_COUNT, 0);
		for(int i = 0; i < count; i++){
			String temp = prefs.getString(PREF_CALENDARS_ID_ + i, null);
			if(temp != null) {
				CalendarsData c = new CalendarsData(
							temp,
							prefs.getString(PREF_CALENDARS_URL_ + i, null),
							prefs.getString(PREF_CALENDARS_COLOR_ + i, null),
							prefs.getString(PREF_CALENDARS_DNAME_ + i, null),
							prefs.getString(PREF_CALENDARS_SELECTED_ + i, null),
							prefs.getString(PREF_CALENDARS_DATA_ + i, null));
				calendars.add(c);
			}
		}
		
		cr_yearmonth      = prefs.getInt(PREF_CLR_YM_P,      cr_yearmonth);
		cr_yearmonth_shadow=prefs.getInt(PREF_CLR_YM_S,      cr_yearmonth_shadow);
		cr_day            = prefs.getInt(PREF_CLR_DAY_P,     cr_day);
		cr_day_shadow     = prefs.getInt(PREF_CLR_DAY_S,     cr_day_shadow);
		cr_line           = prefs.getInt(PREF_CLR_LINE_P,    cr_line);
		cr_line_shadow    = prefs.getInt(PREF_CLR_LINE_S,    cr_line_shadow);
		cr_today          = prefs.getInt(PREF_CLR_TODAY_P,   cr_today);
		cr_today_shadow   = prefs.getInt(PREF_CLR_TODAY_S,   cr_today_shadow);
		cr_space          = prefs.getInt(PREF_CLR_SPACE_P,   cr_space);
		cr_space_shadow   = prefs.getInt(PREF_CLR_SPACE_S,   cr_space_shadow);
		cr_weeknum        = prefs.getInt(PREF_CLR_WEEKNUM_P, cr_weeknum);
		cr_weeknum_shadow = prefs.getInt(PREF_CLR_WEEKNUM_S, cr_weeknum_shadow);
		
		// Fixed at 7 to match the array length set by setDefaultColor.
		for(int i= 0; i < 7; i++){
			cr_week[i]        = prefs.getInt(PREF_CLR_WEEK_P + i, cr_week[i]);
			cr_week_shadow[i] = prefs.getInt(PREF_CLR_WEEK_S + i, cr_week_shadow[i]);
		}

		// A missing launch-app key falls back to the current slot value, which is null unless it
		// was set earlier.
		for(int i= 0; i < 8; i++){
			ShortCutAction[i] = prefs.getString(PREF_SHORTCUT_ACTION + i, ShortCutAction[i]);
			ShortCutLaunchApp[i] = prefs.getString(PREF_SHORTCUT_LAUNCH_APP + i, ShortCutLaunchApp[i]);
		}

		language = prefs.getString(PREF_LANGUAGE, language);
		
		fBuiltinFont = prefs.getBoolean(PREF_BUILTIN_FONT, fBuiltinFont);
	}

	public void savePreferences(Context context, int AppWidgetId){
		// Opens the same per-widget file name that loadPreferences reads.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".widget" + AppWidgetId, Context.MODE_PRIVATE);
		SharedPreferences.Editor preed = prefs.edit();
		
		savePreferences(context, preed);
	}
	
	public void savePreferences(Context context, SharedPreferences.Editor preed){
		// After this save, a later load sees a real version code, so the launch-app default in
		// slot 4 is no longer applied.
		preed.putInt( PREF_APP_VER,       getVerCode(context));

		preed.putInt( PREF_OFFSET_MONTH,   offsetMonth);
		preed.putInt( PREF_START_WEEK,     startWeek);
		preed.putInt( PREF_WEEK_NUMBER,    weekNumber);
		preed.putBoolean( PREF_EARLY_DISPLAY, fEarlyDisplay);
		preed.putBoolean( PREF_FILL_SPACE,    fFillSpace);
		
		preed.putString( PREF_BACKGROUND,  bgImage);
		preed.putString( PREF_INCLUDE_EVENT, incEvent);
		preed.putString( PREF_DATE_FORMAT, dateFormat);
		preed.putInt   ( PREF_EVENT_CORRECT,fEventColorCorrection);
		preed.putInt   ( PREF_EVENT_ALLDAY,fEventEffectAllDay);
		preed.putInt   ( PREF_EVENT_TIMED, fEventEffectTimed);
		preed.putBoolean( PREF_SELECTED_ONLY,  fSelectedOnly);
		preed.putBoolean( PREF_SHOW_EVENT, fShowCalendarEvent);
		
		// Calendars are written by list position, with fields taken from the map that getHashMap
		// returns under fixed names.
		int count = calendars.size();
		preed.putInt   ( PREF_CALENDARS_COUNT, count);
		for(int i = 0; i < count; i++){
			CalendarsData caldat = calendars.get(i);
			HashMap<String, String> calendar = caldat.getHashMap();
			preed.putString( PREF_CALENDARS_ID_ + i, calendar.get("id"));
			preed.putString( PREF_CALENDARS_URL_ + i, calendar.get("url"));
			preed.putString( PREF_CALENDARS_COLOR_ + i, calendar.get("color"));
			preed.putString( PREF_CALENDARS_DNAME_ + i, calendar.get("displayName"));
			preed.putString( PREF_CALENDARS_SELECTED_ + i, calendar.get("selected"));
			preed.putString( PREF_CALENDARS_DATA_ + i, calendar.get("data"));
		}
		
		preed.putInt( PREF_CLR_YM_P,       cr_yearmonth);
		preed.putInt( PREF_CLR_YM_S,       cr_yearmonth_shadow);
		preed.putInt( PREF_CLR_DAY_P,      cr_day);
		preed.putInt( PREF_CLR_DAY_S,      cr_day_shadow);
		preed.putInt( PREF_CLR_LINE_P,     cr_line);
		preed.putInt( PREF_CLR_LINE_S,     cr_line_shadow);
		preed.putInt( PREF_CLR_TODAY_P,    cr_today);
		preed.putInt( PREF_CLR_TODAY_S,    cr_today_shadow);
		preed.putInt( PREF_CLR_SPACE_P,    cr_space);
		preed.putInt( PREF_CLR_SPACE_S,    cr_space_shadow);
		preed.putInt( PREF_CLR_WEEKNUM_P,  cr_weeknum);
		preed.putInt( PREF_CLR_WEEKNUM_S,  cr_weeknum_shadow);
		for(int i = 0; i < 7; i++){
			preed.putInt( PREF_CLR_WEEK_P + i, cr_week[i]);
			preed.putInt( PREF_CLR_WEEK_S + i, cr_week_shadow[i]);
		}

		for(int i = 0; i < 8; i++){
			preed.putString( PREF_SHORTCUT_ACTION + i, ShortCutAction[i]);
			preed.putString( PREF_SHORTCUT_LAUNCH_APP + i, ShortCutLaunchApp[i]);
		}

		preed.putString( PREF_LANGUAGE, language);
		preed.putBoolean(PREF_BUILTIN_FONT, fBuiltinFont);
		
		// commit writes all the puts above synchronously before returning.
		preed.commit();
	}
	
	/**
	 * Returns the installed versionCode, or -1 if the package lookup throws.
	 */
	public static int getVerCode(Context context) {
	    int vers = -1;
	    try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        vers = pi.versionCode;
	    } catch (Exception e) {}
	    return vers;
	}

	/**
	 * Returns 0, the value Android never uses as a resource ID, when the map is missing or does
	 * not know the name.
	 */
	public int getBackgroundResID(final String bgName){
		if((background == null) || (background.get(bgName) == null))
			return 0;

		return background.get(bgName);
	}
	
	public int getBackgroundResID(){
		return getBackgroundResID(bgImage);
	}

	/**
	 * The default incEvent "" is not a key in the map, so by default this returns 0.
	 */
	public int getIncludeEventResID(final String IName){
		if((includeEvents == null) || (includeEvents.get(IName) == null))
			return 0;

		return includeEvents.get(IName);
	}
	
	public int getIncludeEventResID(){
		return getIncludeEventResID(incEvent);
	}

	/**
	 * The order of these entries matches the put calls in the constructor, which index this array
	 * from 0 to 7.
	 */
	public static String[] COUNTRIES = new String[] {
		"en_CA",
		"fr_FR",
		"de_DE",
		"ja_JP",
		"ko_KR",
		"ru_RU",
		"en_GB",
		"en_US",
	};

	/**
	 * Linear scan that returns the first calendar whose id equals calendarID, or null if there is
	 * none.
	 */
	public CalendarsData getCalendar(int calendarID){
		if(calendars != null) {
			for(CalendarsData c : calendars) {
				if(c.id == calendarID)
					return c;
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a null or empty language; otherwise it builds a Locale from the language
	 * string alone, with no country.
	 */
	public Locale getLocale(){
		if((language == null) || (language.equals("")))
			return null;
		
		return new Locale(language);
	}
	
	/**
	 * Exact, case-sensitive match of Build.MODEL against the two model names.
	 */
	static boolean isIS01(){
		if (Build.MODEL.equals("IS01") || Build.MODEL.equals("SH-10B"))
			return true;
		else
			return false;
	}
}
