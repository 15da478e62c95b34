/*
 * Shows and edits the monthly calendar widget's settings. The widget keeps its settings in its own
 * preference file, packageName + ".MonthlyCalendar", read through ConfigureData, while the
 * preference screen edits the default shared preferences. init copies the widget values into those
 * default preferences before the screen is built. Each change marks the result OK and refreshes
 * the summaries. onPause maps the edited strings back to indexes in ConfigureData and hands them
 * to savePreferences with an editor on the widget file.
 */
package com.mivario.calendarwidget2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Arrays;

public class MonthlyCalendarPreference 
	extends PreferenceActivity 
	implements OnSharedPreferenceChangeListener {
	private boolean fModify = false;
	private String[] weekName = null;
	private String[] weekNumber = null;
	private String[] startMonth = null;
	
	private String[] languageCode = null;
	private String[] languageName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setResult(RESULT_CANCELED); // unchanged unless a setting is modified
		
		weekName = new String[7];
		CalendarLib.getWeekName(null, weekName);
		
		weekNumber=getResources().getStringArray(R.array.week_number);
		startMonth=getResources().getStringArray(R.array.start_month);
		
		// init runs after the three arrays are filled because it indexes into them. It runs before
		// addPreferencesFromResource so the inflated preferences show the copied values.
		init();
		
		addPreferencesFromResource(R.xml.monthly_calendar_preferences);
		
		
		// calendars setting
		{
			PreferenceScreen ps = (PreferenceScreen)findPreference("calendars_setting");
			Intent it = new Intent(this, CalendarsSelectActivity.class);
			it.putExtra("from", getClass().getName());
			ps.setIntent(it);
		}
		
		// color setting
		{
			PreferenceScreen ps = (PreferenceScreen)findPreference("color_setting");
			Intent it = new Intent(this, ColorSettingActivity.class);
			it.putExtra("from", getClass().getName());
			ps.setIntent(it);
		}
		
		// holiday data
		{
			// Slot 0 holds the empty code, which means hide. The real codes fill slots 1..n and
			// only those are sorted, so {"US","JP"} becomes {"", "JP", "US"}.
			String [] countryCode = new String[ConfigureData.COUNTRIES.length+1];
			countryCode[0] = "";
			for (int i = 0; i < ConfigureData.COUNTRIES.length; ++i) {
				countryCode[i+1] = ConfigureData.COUNTRIES[i];
			}
			
			Arrays.sort(countryCode, 1, countryCode.length);
			
			String [] countryName = new String[countryCode.length];
			for (int i = 0; i < countryCode.length; ++i) {
				countryName[i] = CalendarLib.getDisplayCountry(countryCode[i]);
			}
			// The display name for the empty code is replaced with the localized hide label.
			countryName[0] = getString(R.string.hide);
			
			ListPreference lp = (ListPreference)findPreference("include_event");
			lp.setEntries(countryName);
			lp.setEntryValues(countryCode);
			lp.setDefaultValue("");
		}
		
		// start week
		{
			ListPreference lp = (ListPreference)findPreference("start_week");
			lp.setEntries(weekName);
			// The day names serve as both the labels and the stored values, so start_week holds a
			// display string; onPause turns it back into an index by searching weekName.
			lp.setEntryValues(weekName);
			lp.setDefaultValue(weekName[0]);
		}
		
		// language setting
		{
			languageCode = WidgetPreference.getLanguageCode(this);
			languageName = WidgetPreference.getLanguageName(languageCode);
			// Only the label of the first language entry changes; its stored code stays
			// languageCode[0].
			languageName[0] = getString(R.string.default_setting);
			
			ListPreference lp = (ListPreference)findPreference("language");
			lp.setEntries(languageName);
			lp.setEntryValues(languageCode);
			lp.setDefaultValue(languageCode[0]);
		}
		
		// setting summary
		setSummary();
	}	


	// Copies the stored monthly calendar settings into the default
	// shared preferences shown on this screen, where they differ or are missing.
	void init() {
		// Each setting is compared with the default preferences, and only keys that are missing or
		// differ are written.
		SharedPreferences prefs = this.getSharedPreferences(this.getPackageName()+".MonthlyCalendar", Context.MODE_PRIVATE);
		ConfigureData confDat = new ConfigureData(prefs);
		
		prefs =PreferenceManager.getDefaultSharedPreferences(this);
		Editor preed = prefs.edit();
		boolean fPreMod = false;
		
		// preference's value update
		String str;

		// With a default of false, a missing key equals a stored false, so that case is not
		// written.
		boolean b = prefs.getBoolean("show_calendar_event", false);
		// update
		if( confDat.fShowCalendarEvent != b ) {
			preed.putBoolean("show_calendar_event", confDat.fShowCalendarEvent);
			fPreMod = true;
		}
		
		str = prefs.getString("include_event", null);
		if( str==null || !confDat.incEvent.equals(str)) {
			// set default parameter
			preed.putString("include_event", confDat.incEvent);
			fPreMod = true;
		}
		
		str = prefs.getString("start_week", null);
		// startWeek is used directly as an index, so it must be 0..6 to fit weekName.
		if( str==null || !str.equals(weekName[confDat.startWeek]) ) {
			preed.putString("start_week", weekName[confDat.startWeek]);
			fPreMod = true;
		}

		str = prefs.getString("week_number", null);
		if( str==null || !str.equals(weekNumber[confDat.weekNumber]) ) {
			preed.putString("week_number", weekNumber[confDat.weekNumber]);
			fPreMod = true;
		}
		
		str = prefs.getString("offset_month", null);
		// offsetMonth is a signed offset, and its list entry is offset + 2: an offset of -2 maps
		// to entry 0 and 0 maps to entry 2. onPause subtracts the 2 again.
		if( str==null || !str.equals( startMonth[ confDat.offsetMonth + 2]) ) {
			preed.putString("offset_month", startMonth[ confDat.offsetMonth + 2]);
			fPreMod = true;
		}
	
		str = prefs.getString("language", null);
		if( str==null || !str.equals(confDat.language)) {
			preed.putString("language", confDat.language);
			fPreMod = true;
		}
		
		// Advanced
		{
			// Here the default is the widget value itself, so a missing key compares equal and is
			// not written.
			b = prefs.getBoolean("builtin_font", confDat.fBuiltinFont);
			// update
			if( confDat.fBuiltinFont != b ) {
				preed.putBoolean("builtin_font", confDat.fBuiltinFont);
				fPreMod = true;
			}
		}
		
		if( fPreMod ) {
			preed.commit();
		}
	}
	
	
	@Override
	protected void onResume() {
		// Listening starts here, after onCreate, so the commit made by init is not counted as a
		// user change.
		super.onResume();
		
		// watch preference's value changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// ConfigureData is reloaded from the widget file, so any field that this screen does not
		// edit keeps its stored value.
		if( fModify ) {
			SharedPreferences prefs = this.getSharedPreferences(this.getPackageName()+".MonthlyCalendar", Context.MODE_PRIVATE);
			ConfigureData confDat = new ConfigureData(prefs);
			
			prefs =PreferenceManager.getDefaultSharedPreferences(this);
			confDat.fShowCalendarEvent = prefs.getBoolean("show_calendar_event", confDat.fShowCalendarEvent);
			confDat.incEvent = prefs.getString("include_event", confDat.incEvent);
			{
				String str = prefs.getString("start_week", weekName[0]);
				
				// If the stored string matches no day name, startWeek keeps the value loaded from
				// the widget file.
				for(int i=0; i<weekName.length; ++i) {
					if( str.equals(weekName[i]) ) {
						confDat.startWeek = i;
						break;
					}
				}
			}
			{
				String str = prefs.getString("week_number", weekNumber[0]);
				
				for(int i=0; i<weekNumber.length; ++i) {
					if( str.equals(weekNumber[i]) ) {
						confDat.weekNumber = i;
						break;
					}
				}
			}	
			{
				String str = prefs.getString("offset_month", startMonth[2]);
				
				for(int i=0; i<startMonth.length; ++i) {
					if( str.equals(startMonth[i]) ) {
						// The 2 is removed again, so a match at entry 4 stores an offset of 2.
						confDat.offsetMonth = i-2;
						break;
					}
				}
			}			
			{
				confDat.language = prefs.getString("language", confDat.language);
			}			
			
			// Advanced
			{
				confDat.fBuiltinFont = prefs.getBoolean("builtin_font", confDat.fBuiltinFont);
			}
			
			SharedPreferences.Editor preed = 
				getSharedPreferences(this.getPackageName()+".MonthlyCalendar", Context.MODE_PRIVATE).edit();
			confDat.savePreferences(this, preed);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any change to a watched key, from any list, makes the launcher see RESULT_OK and lets
		// onPause write back.
		setResult(RESULT_OK);
		fModify = true;
		
		// setting summary
		setSummary();
	}
	
	@Override
	protected void onDestroy() {
		// The listener is removed here rather than in onPause, so changes stay tracked until the
		// activity is destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	
	/**
	 * Each summary is the "setting" label followed by the current choice. For start_week,
	 * week_number and offset_month the stored string is itself the label. include_event and
	 * language store codes, so their summaries use getEntry to show the display name.
	 */
	void setSummary() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		final String selected = getString(R.string.setting) ;
		
		{
			String str = prefs.getString("start_week", weekName[0]);
			
			findPreference("start_week").setSummary(selected + str);
		}
		
		{
			String str = prefs.getString("week_number", weekNumber[0]);
			
			findPreference("week_number").setSummary(selected + str);
		}
		
		{
			String str = prefs.getString("offset_month", startMonth[2]);
			
			findPreference("offset_month").setSummary(selected + str);
		}
		
		{
			ListPreference lp = (ListPreference)findPreference("include_event");
			String str = lp.getEntry().toString();
			
			lp.setSummary(selected + str);
		}	
		
		{
			ListPreference lp = (ListPreference)findPreference("language");
			String str = lp.getEntry().toString();
			
			lp.setSummary(selected + str);
		}	
	}

}
