/*
 * Converts an event's millisecond times into a starting day index and a day span.
 */
package com.mivario.calendarwidget2;

public class CalendarEventRow {
	public int startDay;
	public int dayCount;
	public int color;
	public int line;
	
	CalendarEventRow() {
		startDay = 0;
		dayCount = 0;
		color = 0;
		line = 0;
	}
	
	CalendarEventRow(Long calStart, Long start, Long end, int eventColor, String name) {
		startDay = (int)((start-calStart)/(24*60*60*1000));
		// Rounds the span up: exactly 24 hours gives 1 day, and 25 hours gives 2.
		dayCount = (int)(((end-start-1)/(24*60*60*1000))+1);
		color = eventColor;
		line = 0;
	}
}
