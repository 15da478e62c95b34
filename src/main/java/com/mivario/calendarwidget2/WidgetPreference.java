/*
 * Lets the user edit one home-screen widget's settings through Android's preference framework,
 * using the app's default SharedPreferences as a scratch area. onCreate finds the widget id and
 * size from the intent, init copies that widget's stored ConfigureData into the shared
 * preferences, and the XML screens are then loaded, with more shortcut sections for larger sizes.
 * Every change marks the screen modified and refreshes the summaries. onPause copies the values
 * back into ConfigureData and saves them for the widget, and onDestroy asks the widget provider to
 * redraw. Subclasses only override getWidgetSize.
 */
package com.mivario.calendarwidget2;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class WidgetPreference extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Set by any preference change; it gates both the save in onPause and the redraw broadcast in
	 * onDestroy.
	 */
	private boolean        fModify = false;
	private int            appWidgetID;
	private String         widgetSize; //--- "2x1", "2x2", "3x3", "4x3"
	/**
	 * The week, week-number and month lists are stored in preferences as their display strings.
	 * init maps ConfigureData indices to these strings, and onPause maps them back by position.
	 */
	private String[]       weekName = null;
	private String[]       weekNumber = null;
	private String[]       selectMonth = null;
	/**
	 * dateFormat holds the patterns from resources. dateFormatDisp holds the matching sample
	 * labels shown in the list, which are rebuilt when the language changes.
	 */
	private String[]   	   dateFormat = null;
	private String[]   	   dateFormatDisp = null;
	private String[]       tapActionEntries = null;
	private String[]       tapActionValue = null;
	private String[]       tapActionEntries2 = null;
	private String[]       tapActionValue2 = null;
	private String[]       languageCode = null;
	private String[]       languageName = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result stays cancelled unless a preference changes, in which case
		// onSharedPreferenceChanged reports RESULT_OK.
		this.setResult(RESULT_CANCELED);
		appWidgetID = 0;
		widgetSize = null;
		Intent intent = getIntent();
		// The data string is read as key=value pairs joined by '&'. For example,
		// "WidgetId=12&size=3x3" gives id 12 and size "3x3". The split limit of 2 leaves anything
		// after a second '&' inside the second value.
		String query = intent.getDataString();
		if (query != null) {
			String[] para = query.split("&",2);
			if (0 < para.length) {
				for (int i = 0; i < para.length; i++) {
					int j = para[i].indexOf("=");
					if (0 <= j) {
						if (para[i].substring(0,j).equals("WidgetId")) {
							appWidgetID = Integer.parseInt(para[i].substring(j+1));
						} else if (para[i].substring(0,j).equals("size")) {
							widgetSize = para[i].substring(j+1);
						}
					}
				}
			}
		}
		// With no id in the data, this falls back to the standard widget-configuration extra, and
		// the size then comes from this class's own getWidgetSize.
		if (appWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Bundle extras = getIntent().getExtras();
			if (null != extras) {
				appWidgetID = extras.getInt( 
				                AppWidgetManager.EXTRA_APPWIDGET_ID, 
				                AppWidgetManager.INVALID_APPWIDGET_ID 
				             );
				widgetSize = getWidgetSize();
			}
		}
		// Last fallback: plain WidgetId and size extras, the same extra names this screen puts on
		// the intents it builds below.
		if (appWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			appWidgetID = intent.getIntExtra("WidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
			widgetSize = intent.getStringExtra("size");
		}
		// Without an id there is no widget to configure, so the screen closes with
		// RESULT_CANCELED.
		if (appWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			this.setResult(RESULT_CANCELED);
			finish();
			return;
		}

		weekName = new String[7];
		CalendarLib.getWeekName(null, weekName);
		weekNumber = getResources().getStringArray(R.array.week_number);
		selectMonth = getResources().getStringArray(R.array.select_month);
		setDateFormat("");
		
		// Holiday-country list: index 0 is the empty code, labelled with the hide string. Sorting
		// from index 1 keeps that empty entry first.
		String[] countryCode = new String[ConfigureData.COUNTRIES.length+1];
		countryCode[0] = "";
		for (int i = 0; i < ConfigureData.COUNTRIES.length; i++) {
			countryCode[i+1] = ConfigureData.COUNTRIES[i];
		}
		Arrays.sort(countryCode, 1, countryCode.length);
		String[] countryName = new String[countryCode.length];
		for (int i = 0; i < countryCode.length; i++) {
			countryName[i] = CalendarLib.getDisplayCountry(countryCode[i]);
		}
		countryName[0] = getString(R.string.hide);

		// init runs before the XML screens are added so they show this widget's values rather than
		// values left by another widget.
		init();
		addPreferencesFromResource(R.xml.widget_preferences);
		// Each sub-screen intent carries the caller class, widget id and size, so the opened
		// activity works on the same widget.
		PreferenceScreen ps = (PreferenceScreen)findPreference("calendars_setting");
		Intent it = new Intent(this, CalendarsSelectActivity.class);
		it.putExtra("from", getClass().getName());
		it.putExtra("WidgetId", appWidgetID);
		it.putExtra("size",widgetSize);
		ps.setIntent(it);
		ps = (PreferenceScreen) findPreference("color_setting");
		it = new Intent(this, ColorSettingActivity.class);
		it.putExtra("from", getClass().getName());
		it.putExtra("WidgetId", appWidgetID);
		it.putExtra("size",widgetSize);
		ps.setIntent(it);
		ps = (PreferenceScreen) findPreference("background_setting");
		it = new Intent(this, BackgroundSelectActivity.class);
		it.putExtra("from", getClass().getName());
		it.putExtra("WidgetId", appWidgetID);
		it.putExtra("size",widgetSize);
		ps.setIntent(it);

		ListPreference lp = (ListPreference)findPreference("include_event");
		lp.setEntries(countryName);
		lp.setEntryValues(countryCode);
        lp.setDefaultValue("");
		
		lp = (ListPreference)findPreference("start_week");
		lp.setEntries(weekName);
		lp.setEntryValues(weekName);
        lp.setDefaultValue(weekName[0]);

		lp = (ListPreference)findPreference("date_format");
		lp.setEntries(dateFormatDisp);

		// Larger sizes add cumulative shortcut sections: 2x2 adds sc3, 3x3 adds sc3 and sc5, and
		// 4x3 adds all three. 2x1 adds none.
		if (getWidgetSize().equals("2x2")) {
			addPreferencesFromResource(R.xml.widget_preferences_sc3);
		} else if (getWidgetSize().equals("3x3")) {
			addPreferencesFromResource(R.xml.widget_preferences_sc3);
			addPreferencesFromResource(R.xml.widget_preferences_sc5);
		} else if (getWidgetSize().equals("4x3")) {
			addPreferencesFromResource(R.xml.widget_preferences_sc3);
			addPreferencesFromResource(R.xml.widget_preferences_sc5);
			addPreferencesFromResource(R.xml.widget_preferences_sc7);
		}
		// The two action lists share the same values. Only the label for the empty value differs:
		// popup menu for shortcut 0 and no action for the others.
		tapActionEntries = new String[] {getString(R.string.popup_menu),
                                         "Google Calendar App",
                                         getString(R.string.monthly_calendar),
                                         getString(R.string.event_list),
                                         getString(R.string.widget_settings),
                                         getString(R.string.launch_app) };
		tapActionValue = new String[] {"",
                                       ConfigureData.TAP_GOOGLE_CALENDAR_M,
                                       ConfigureData.TAP_MONTHLY_CALENDAR,
                                       ConfigureData.TAP_EVENT_LIST,
                                       ConfigureData.TAP_WIDGETSETTING,
                                       ConfigureData.TAP_LAUNCH_APP };
		tapActionEntries2 = new String[] {getString(R.string.no_action),
                                         "Google Calendar App",
                                         getString(R.string.monthly_calendar),
                                         getString(R.string.event_list),
                                         getString(R.string.widget_settings),
                                         getString(R.string.launch_app) };
		tapActionValue2 = new String[] {"",
                                       ConfigureData.TAP_GOOGLE_CALENDAR_M,
                                       ConfigureData.TAP_MONTHLY_CALENDAR,
                                       ConfigureData.TAP_EVENT_LIST,
                                       ConfigureData.TAP_WIDGETSETTING,
                                       ConfigureData.TAP_LAUNCH_APP };
		lp = (ListPreference)findPreference("shortcut_action_0");
		lp.setEntries(tapActionEntries);
		lp.setEntryValues(tapActionValue);
        lp.setDefaultValue(tapActionEntries[0]);
		ps = (PreferenceScreen)findPreference("shortcut_launch_app_0");
		ps.setOnPreferenceClickListener(this);
		// Keys 1 to 7 exist only when the matching size section was added, hence the null checks.
		for (int i = 1; i < 8; i++) {
			lp = (ListPreference)findPreference("shortcut_action_"+i);
			if (lp != null) {
				lp.setEntries(tapActionEntries2);
				lp.setEntryValues(tapActionValue2);
		        lp.setDefaultValue(tapActionEntries2[0]);
				ps = (PreferenceScreen)findPreference("shortcut_launch_app_"+i);
				if (ps != null) {
					ps.setOnPreferenceClickListener(this);
				}
			}
		}

		// Index 0 is the empty code, meaning the device language, so it is relabelled as the
		// default setting.
		languageCode = getLanguageCode(this);
		languageName = getLanguageName(languageCode);
		languageName[0] = getString(R.string.default_setting);
		lp = (ListPreference)findPreference("language");
		lp.setEntries(languageName);
		lp.setEntryValues(languageCode);
        lp.setDefaultValue(languageCode[0]);

        setSummary();
	}

	/**
	 * Size of this base screen; subclasses override it. onCreate picks the extra sections from it,
	 * and onPause picks the number of shortcut slots to save.
	 */
	public String getWidgetSize() {
		return "2x1";
	}

	@SuppressLint("SimpleDateFormat")
	void setDateFormat(String language) {
		Locale loc = null;
		if ((language != null) && (!language.equals(""))) {
			loc = new Locale(language);
		}
		if (dateFormat == null) {
			dateFormat = getResources().getStringArray(R.array.date_format);
			dateFormatDisp = new String[dateFormat.length];
		}
		
		SimpleDateFormat sdf;
		if (loc != null) {
			sdf = new SimpleDateFormat("", loc);
		} else {
			sdf = new SimpleDateFormat();
		}
		
		// Going to the 1st, forward a month and back a day lands on the last day of the current
		// month, for example day 31 in a 31-day month. That date is used as the sample.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.DATE, -1);
		// Entry 0 shows the device's own format, its three parts joined with spaces, after its
		// label.
		String[] format = WidgetProvider.getDateFormat(this, "");
		sdf.applyPattern(format[0]+" "+format[1]+" "+format[2]);
		dateFormatDisp[0] = getString(R.string.label_device_date_format)
                + "(" + sdf.format(cal.getTime()) + ")";

		for (int i = 1; i < dateFormat.length; i++) {
			sdf.applyPattern(dateFormat[i]);
			dateFormatDisp[i] = sdf.format(cal.getTime());
		}
	}

	/**
	 * Copies this widget's ConfigureData into the default preferences. A key is written only when
	 * it is missing or differs, and the editor commits once at the end if anything changed.
	 */
	void init() {
		ConfigureData confDat = new ConfigureData(this, appWidgetID);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		SharedPreferences.Editor preed = prefs.edit();
		boolean fPreMod = false;
		boolean b = prefs.getBoolean("early_display", confDat.fEarlyDisplay);
		if (confDat.fEarlyDisplay != b) {
			preed.putBoolean("early_display", confDat.fEarlyDisplay);
			fPreMod = true;
		}
		b = prefs.getBoolean("fill_space", confDat.fFillSpace);
		if (confDat.fFillSpace != b) {
			preed.putBoolean("fill_space", confDat.fFillSpace);
			fPreMod = true;
		}
		// show_calendar_event is compared against false rather than the stored value, so a missing
		// key is only written when the stored flag is true.
		b = prefs.getBoolean("show_calendar_event", false);
		if (confDat.fShowCalendarEvent != b) {
			preed.putBoolean("show_calendar_event", confDat.fShowCalendarEvent);
			fPreMod = true;
		}
		String str = prefs.getString("include_event", null);
		if ( (str == null) || (!confDat.incEvent.equals(str)) ) {
			preed.putString("include_event", confDat.incEvent);
			fPreMod = true;
		}
		str = prefs.getString("start_week", null);
		if ( (str == null) || (!str.equals(weekName[confDat.startWeek])) ) {
			preed.putString("start_week", weekName[confDat.startWeek]);
			fPreMod = true;
		}
		str = prefs.getString("week_number", null);
		if ( (str == null) || (!str.equals(weekNumber[confDat.weekNumber])) ) {
			preed.putString("week_number", weekNumber[confDat.weekNumber]);
			fPreMod = true;
		}
		str = prefs.getString("offset_month", null);
		// offsetMonth is shifted by one because selectMonth[0] stands for an offset of -1. Offset
		// 0 therefore maps to selectMonth[1], the default used elsewhere.
		if ( (str == null) || (!str.equals(selectMonth[confDat.offsetMonth+1])) ) {
			preed.putString("offset_month", selectMonth[confDat.offsetMonth+1]);
			fPreMod = true;
		}
		str = prefs.getString("date_format", null);
		if ( (str == null) || (!confDat.dateFormat.equals(str)) ) {
			preed.putString("date_format", confDat.dateFormat);
			fPreMod = true;
		}
		// All eight shortcut slots are copied regardless of widget size.
		for (int i = 0; i < 8; i++) {
			str = prefs.getString("shortcut_action_"+i, null);
			if ( (str == null) || (!str.equals(confDat.ShortCutAction[i])) ) {
				preed.putString("shortcut_action_"+i, confDat.ShortCutAction[i]);
				fPreMod = true;
			}
			str = prefs.getString("shortcut_launch_app_"+i, null);
			if ( (str == null) || (!str.equals(confDat.ShortCutLaunchApp[i])) ) {
				preed.putString("shortcut_launch_app_"+i, confDat.ShortCutLaunchApp[i]);
				fPreMod = true;
			}
		}
		str = prefs.getString("language", null);
		if ( (str == null) || (!str.equals(confDat.language)) ) {
			preed.putString("language", confDat.language);
			fPreMod = true;
		}
		// The date labels must follow the widget's language before the list is shown.
		setDateFormat(confDat.language);

		b = prefs.getBoolean("builtin_font", confDat.fBuiltinFont);
		if (confDat.fBuiltinFont != b) {
			preed.putBoolean("builtin_font", confDat.fBuiltinFont);
			fPreMod = true;
		}

		if (fPreMod == true) {
			preed.commit();
		}

	}

	/**
	 * Shows each list's current choice as its summary, prefixed by the setting label. A shortcut's
	 * app picker is enabled only when its action is launch app.
	 */
	void setSummary() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		String selected = getString(R.string.setting);
		String str = prefs.getString("offset_month", selectMonth[1]);
		findPreference("offset_month").setSummary(selected+str);
		str = prefs.getString("start_week", weekName[0]);
		findPreference("start_week").setSummary(selected+str);
		str = prefs.getString("week_number", weekNumber[0]);
		findPreference("week_number").setSummary(selected+str);
		int index = 0;
		ListPreference lp = (ListPreference)findPreference("date_format");
		CharSequence ch = lp.getEntry();
		// getEntry is null when the stored value matches no entry value, so the first label is
		// shown instead.
		if(ch == null){
			ch = lp.getEntries()[index];
		}
		str = ch.toString();
		lp.setSummary(selected+str);
		lp = (ListPreference)findPreference("include_event");
		str = lp.getEntry().toString();
		lp.setSummary(selected+str);
		for (int i = 0; i < 8; i++) {
			lp = (ListPreference)findPreference("shortcut_action_"+i);
			if (lp == null) {
				continue;
			}
			CharSequence cs = lp.getEntry();
			// A shortcut value that matches no entry is shown with the no-action label.
			if (cs == null) {
				str = tapActionEntries2[0];
			} else {
				str = cs.toString();
			}
			lp.setSummary(selected+str);
			PreferenceScreen ps = (PreferenceScreen)findPreference("shortcut_launch_app_"+i);
			str = lp.getValue();
			if ((str != null) && (str.equals(ConfigureData.TAP_LAUNCH_APP))) {
				str = prefs.getString("shortcut_launch_app_"+i, "");
				// If no app has been chosen the summary stays blank; otherwise the package name is
				// shown as the app's label.
				if (str.equals("")) {
				} else {
					str = getApplicationLabel(str);
				}
				ps.setSummary(str);
				ps.setEnabled(true);
			} else {
				ps.setSummary("");
				ps.setEnabled(false);
			}
		}

		lp = (ListPreference)findPreference("language");
		str = lp.getEntry().toString();
		lp.setSummary(selected+str);
	}

	@Override
	protected void onResume() {
		super.onResume();
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
	    super.onPause();
		// Values are written back only after a change. ConfigureData is reloaded from storage
		// first, so any field not covered here keeps its saved value.
		if (fModify == true) {
			ConfigureData confDat = new ConfigureData(this, appWidgetID);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			confDat.fShowCalendarEvent = prefs.getBoolean("show_calendar_event", confDat.fShowCalendarEvent);
			confDat.incEvent = prefs.getString("include_event", confDat.incEvent);
			confDat.dateFormat = prefs.getString("date_format", "");
			confDat.fEarlyDisplay = prefs.getBoolean("early_display", confDat.fEarlyDisplay);
			confDat.fFillSpace = prefs.getBoolean("fill_space", confDat.fFillSpace);
			String str = prefs.getString("start_week", weekName[0]);
			// Maps the stored display string back to its index; if nothing matches, the saved
			// index is kept.
			for (int i = 0; i >= 0 && i < weekName.length; i++) {
				if (str.equals(weekName[i])) {
					confDat.startWeek = i;
					break;
				}
			}
			str = prefs.getString("week_number", weekNumber[0]);
			for (int i = 0; i >= 0 && i < weekNumber.length; i++) {
				if (str.equals(weekNumber[i])) {
					confDat.weekNumber = i;
					break;
				}
			}
			str = prefs.getString("offset_month", selectMonth[1]);
			for (int i = 0; i >= 0 && i < selectMonth.length; i++) {
				if (str.equals(selectMonth[i])) {
					// Undoes the +1 shift from init, so selectMonth[1] gives offset 0.
					confDat.offsetMonth = i-1;
					Log.w("test", "---confDat.offsetMonth="+confDat.offsetMonth);
					break;
				}
			}
			// The number of slots to save is one plus the size's shortcut count: 1 for 2x1, 4 for
			// 2x2, 6 for 3x3 and 8 for 4x3. Higher slots keep their saved values.
			int count = 0;
			if (getWidgetSize().equals("2x2")) {
				count = 3;
			} else if (getWidgetSize().equals("3x3")) {
				count = 5;
			} else if (getWidgetSize().equals("4x3")) {
				count = 7;
			}
			count++;

			for (int i = 0; i < count; i++) {
				str = prefs.getString("shortcut_action_"+i, tapActionValue2[0]);
				String str2 = prefs.getString("shortcut_launch_app_"+i, "");
				// A launch-app action with no chosen app is saved as the empty no-action value.
				if ( (str.equals(ConfigureData.TAP_LAUNCH_APP)) && ((str2 == null) || (str2.equals("")) ) ) {
					str = tapActionValue2[0];
				}
				confDat.ShortCutAction[i] = str;
				confDat.ShortCutLaunchApp[i] = str2;
			}
			confDat.language = prefs.getString("language", confDat.language);
			confDat.fBuiltinFont = prefs.getBoolean("builtin_font", confDat.fBuiltinFont);
			confDat.savePreferences(this, appWidgetID);
		}
	}

	@Override
	protected void onDestroy() {
		// Released here, not in onPause: the colour, calendar and background screens flip "dummy"
		// while on top of this one to mark it modified.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		// The provider is asked to redraw once the screen is gone, and only when something
		// changed.
		if (fModify == true) {
			sendBroadcast(new Intent(WidgetProvider.WIDGET_UPDATE));
		}
		return;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Any key counts as a modification, including values committed by the app picker.
		setResult(RESULT_OK);
		fModify = true;
		String str = "";
		// A language change relabels the date formats before the summaries are rebuilt.
		if (key.equals("language")) {
			str = prefs.getString("language", "");
			setDateFormat(str);
		}
		setSummary();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		String _key = "";

		// Dropping the last character turns shortcut_launch_app_0 through _7 into their common
		// prefix, so only single-digit suffixes match.
		if (key.length() > 2) {
			_key = key.substring(0, (key.length()-1));
		}
		if (_key.equals("shortcut_launch_app_")) {
			// The picked package is committed under the full key. The commit fires
			// onSharedPreferenceChanged, which refreshes the summary and marks the screen
			// modified.
			new AppSelectDialog(this, new AppSelectDialog.OnItemClickListener() {
				
				@Override
				public void itemClick(String param) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WidgetPreference.this);
					SharedPreferences.Editor preed = prefs.edit();
					preed.putString(key, param);
					preed.commit();
				}
			}).show();
		} else if (key.equals("launch_appli")) {
			new AppSelectDialog(this, new AppSelectDialog.OnItemClickListener() {
				
				@Override
				public void itemClick(String param) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WidgetPreference.this);
					SharedPreferences.Editor preed = prefs.edit();
					preed.putString(key, param);
					preed.commit();
				}
			}).show();
		}
		// Returning false leaves the framework to run its default click handling as well.
		return false;
	}

    /**
     * Falls back to the package name itself when the package is not installed.
     */
    public String getApplicationLabel(String packagename) {
		PackageManager pm = getPackageManager();
		String label = packagename; 
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packagename, 0);
			label = pm.getApplicationLabel(ai).toString();
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return label;
	}

   /**
    * Builds the language list from the app's asset locales. It keeps the empty code and bare codes
    * of at most two letters, without duplicates, so region-qualified codes such as en-US are
    * dropped.
    */
   static String[] getLanguageCode(Context context) {
		ArrayList<String> _codes = new ArrayList<String>();
		// "" is the device's own language; callers label it as the default at index 0.
		_codes.add("");
		String[] loccodes = context.getAssets().getLocales();
		for (String code : loccodes) {
			if (code.length() <= 2 && !_codes.contains(code)) {
				_codes.add(code);
			}
		}
		String[] codes = new String[_codes.size()];
		for (int i = 0; i < _codes.size(); i++) {
			codes[i] = _codes.get(i);
		}
		// The empty string sorts before every code, so the default stays at index 0 after sorting.
		Arrays.sort(codes);
		return codes;
	}

   /**
    * Names each language in that language itself, so "fr" becomes français. The empty code gives
    * an empty name, which the caller replaces.
    */
   static String[] getLanguageName(String[] codes) {
		String[] names = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			Locale loc = new Locale(codes[i]);
			names[i] = loc.getDisplayLanguage(loc);
		}
		return names;
	}

}
