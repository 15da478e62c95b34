/*
 * A settings screen for event-list options, built from an XML preference resource, whose calendars
 * entry opens CalendarsSelectActivity with a "from" extra naming this class. The activity result
 * starts as RESULT_CANCELED and turns to RESULT_OK once any preference changes. Changes are only
 * heard while the screen is resumed, since the listener is added in onResume and removed in
 * onPause. setSummary keeps the day-count checkbox and the font-size summary in step with the
 * stored values.
 */
package com.mivario.calendarwidget2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import java.util.ArrayList;

public class EventListPreference extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    ListView calendarsList = null;
    ArrayList<CalendarsData> calendarsItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.event_list_preferences);

        PreferenceScreen ps = (PreferenceScreen) findPreference("calendars_setting");
        Intent it = new Intent(this, CalendarsSelectActivity.class);
        it.putExtra("from", this.getClass().getName());
        ps.setIntent(it);

        // Stays canceled unless onSharedPreferenceChanged runs before the activity finishes.
        setResult(RESULT_CANCELED);

        setSummary();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        setSummary();
        // Any changed key, whichever it is, marks the result as OK.
        setResult(RESULT_OK);
    }

    void setSummary() {
        CheckBoxPreference cbp1 = (CheckBoxPreference) findPreference("event_legacy");
        CheckBoxPreference cbp2 = (CheckBoxPreference) findPreference("event_list_daycount");
        // Day count can be edited only while the legacy option is unchecked.
        cbp2.setEnabled(!cbp1.isChecked());

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        String sValue = getString(R.string.setting);
        String keys[] = this.getResources().getStringArray(R.array.fontsize);
        // With no stored size, the summary shows the second entry of the fontsize array after the
        // "setting" label.
        String def = keys[1];
        findPreference("event_list_fontsize").setSummary(
                sValue + prefs.getString("event_list_fontsize", def));
    }
}
