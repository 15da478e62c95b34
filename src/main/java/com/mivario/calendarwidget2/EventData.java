package com.mivario.calendarwidget2;

public class EventData {
	public int startDay;
	public int endDay;
	public int dayCount;
	public int type;
	public int color;
	public int shadow;
	public boolean fAllDayEvent;
	private String title;
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		return title;
	}

	public EventData(){
		
	}
	
	public EventData(Long cal_start, Long start, Long end, int type, int color, int shadow, String title){
		// Integer division gives the whole-day offset from cal_start. For example, start =
		// cal_start + 2 days + 3 h gives 2.
		startDay = (int)((start - cal_start) / (24*60*60*1000));
		// Subtracting 1 ms keeps an event that ends exactly at midnight on its own day. For
		// start=0 and end=86400000: 86399999/86400000=0, so endDay=startDay and dayCount becomes
		// 1. The Long arguments are unboxed, so a null throws.
		dayCount = (int)((end - start - 1) / (24*60*60*1000));
		endDay   = startDay + dayCount;
		dayCount++;
		this.type = type;
		this.color = color;
		this.shadow= shadow;
		setTitle(title);
		// This constructor always marks the event all-day; the 8-argument form overrides that.
		fAllDayEvent = true;
	}

	public EventData(Long cal_start, Long start, Long end, int type, int color, int shadow, String title, boolean fAllDayEvent){
		this(cal_start, start, end, type, color, shadow, title);
		this.fAllDayEvent = fAllDayEvent;
		// A timed event ends on the day that holds its last moment, counted from cal_start, so
		// one that crosses midnight covers both days. All-day events keep the span above.
		if (!fAllDayEvent) {
			endDay = (int)((Math.max(end - 1, start) - cal_start) / (24*60*60*1000));
			dayCount = endDay - startDay + 1;
		}
	}
}
