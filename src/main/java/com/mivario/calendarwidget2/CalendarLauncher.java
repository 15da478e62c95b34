/*
 * Reads a widget id and size from the launching intent's data string, falling back to its extras.
 * It then opens the calendar at the widget's month offset and always finishes.
 */
package com.mivario.calendarwidget2;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class CalendarLauncher extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    int appWidgetID = 0;
	    String widgetSize = null;
	
	    Intent intent = getIntent();
	    String intentUri = intent.getDataString();
	    if (intentUri != null) {
	        // Splits at the first "&" only, so at most two key=value pairs are read; for
	        // "WidgetId=5&size=4x4&x=1" the size becomes "4x4&x=1".
	        String[] query = intentUri.split("&",2);
	        if (query.length > 0) {
	            for (int i = 0; i < query.length; i++) {
	                int idx = query[i].indexOf("=");
	                if (idx >= 0) {
	                    if (query[i].substring(0, idx).equals("WidgetId")) {
	                        appWidgetID = Integer.parseInt(query[i].substring(idx + 1));
	                    } else if (query[i].substring(0, idx).equals("size")) {
	                        widgetSize = query[i].substring(idx + 1);
	                    }
	                }
	            }
	        }
	    }
	    // Zero means the data string gave no WidgetId, so both values come from the extras
	    // instead, replacing any size parsed above.
	    if (appWidgetID == 0) {
	    	appWidgetID = intent.getIntExtra("WidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
	    	widgetSize = intent.getStringExtra("size");
	    }
	
	    if (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID && widgetSize != null) {
	        ConfigureData confDat = new ConfigureData(this,appWidgetID);
	
	        long time = 0;
	        // An offset of 0 passes time 0. Otherwise, e.g. offset -1 on 15 March gives 1 February
	        // at 00:00:00 local time, with milliseconds left as they are now.
	        if (confDat.offsetMonth != 0) {
	            Calendar cal = Calendar.getInstance();
	            cal.add(Calendar.MONTH, confDat.offsetMonth);
	            cal.set(Calendar.DAY_OF_MONTH, 1);
	            cal.set(Calendar.HOUR_OF_DAY, 0);
	            cal.set(Calendar.MINUTE, 0);
	            cal.set(Calendar.SECOND, 0);
	            time = cal.getTimeInMillis();
	        }
	
	        CalendarLib.startCalendar(this, time);
	    }
	    finish();
	}
}
