/*
 * Lets the user choose which calendars feed an event list, a monthly calendar or a home-screen
 * widget, and how each calendar's all-day and timed events are shown. The "from" intent extra
 * picks one of three sources of ConfigureData, and its calendars list backs the adapter directly,
 * so dialogs edit the CalendarsData objects in place and redraw the list. The list has fixed
 * header rows (a selected-only check box, plus default-effect rows for the monthly and widget
 * cases) and a reload footer, and onListItemClick maps positions onto these by header and footer
 * counts. onDestroy writes the edited settings back to the same store they came from.
 */
package com.mivario.calendarwidget2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CalendarsSelectActivity extends ListActivity {
	private ListView calendarsList =null;
	private CalendarsSelectAdapter calendarsAdapter=null;
	/**
	 * Display density from WidgetProvider, used to scale the 64 dp row heights to pixels.
	 */
	private static float density;
	private CheckedTextView ctv_selectedonly;
	private View v_AllDayEvent=null;
	private View v_TimeEvent=null;

	private String label_allday;
	private String label_time;

	/**
	 * At most one of these three flags is set in onCreate; all stay false when the caller is
	 * missing or unrecognised, and onDestroy then saves nothing.
	 */
	private boolean fFrom_EventListPreference=false;
	private boolean fFrom_MonthlyCalendarPreference=false;
	private boolean fFrom_WidgetPreference=false;
	ConfigureData confDat=null;
	/**
	 * Labels from R.array.event_display_method, indexed by the effect values stored in
	 * ConfigureData and CalendarsData.
	 */
	private String[] eventEffects;
	private int appWidgetID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setResult(Activity.RESULT_CANCELED);
		// The second call overrides the first, so the result is OK unless the widget branch below
		// resets it to CANCELED.
		setResult(Activity.RESULT_OK);
		
		eventEffects=getResources().getStringArray(R.array.event_display_method);
		density = WidgetProvider.getDensity();

		Intent intent = getIntent();
		String from=intent.getStringExtra("from");
		if ( from == null ) {
			finish();
			return;
		} else {
			if ( from.equals(EventListPreference.class.getName())) {
				fFrom_EventListPreference=true;
				// Event-list and monthly settings live in fixed per-package preference files;
				// widget settings are loaded by widget id.
				SharedPreferences prefs=this.getSharedPreferences(getPackageName()+".EventList", 0);
				confDat=new ConfigureData(prefs);
			} else if ( from.equals(MonthlyCalendarPreference.class.getName())) {
				fFrom_MonthlyCalendarPreference=true;
				SharedPreferences prefs=this.getSharedPreferences(getPackageName()+".MonthlyCalendar", 0);
				confDat=new ConfigureData(prefs);
			} else if ( from.equals(WidgetPreference.class.getName())
					 || from.equals(WidgetPreference2x2.class.getName())
					 || from.equals(WidgetPreference3x3.class.getName())
					 || from.equals(WidgetPreference4x3.class.getName()) ) {
				appWidgetID = intent.getIntExtra("WidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
				// Without a valid widget id there is nowhere to load or save the settings, so the
				// screen closes at once.
				if ( appWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID ){
					setResult(Activity.RESULT_CANCELED);
					finish();
					return;
				}
				fFrom_WidgetPreference=true;
				confDat=new ConfigureData(this,appWidgetID);
			}
		}
		label_allday=getString(R.string.event_label_allday);
		label_time=getString(R.string.event_label_time);
		
		calendarsList=this.getListView();
		
		initViews();
	}

	void initViews() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ctv_selectedonly=(CheckedTextView)inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
		ctv_selectedonly.setText("  "+getString(R.string.event_selected_event_only));
		ctv_selectedonly.setChecked(confDat.fSelectedOnly);
		ctv_selectedonly.setSingleLine(true);
		// For example, a density of 1.5 gives a row height of 96 pixels.
		ctv_selectedonly.setHeight((int)(64*density));
		// Header order matters: onListItemClick treats header index 0 as this check box and
		// indices 1 and 2 as the default-effect rows added next.
		calendarsList.addHeaderView(ctv_selectedonly);

		ImageView iv=new ImageView(this);
		iv.setImageResource(R.drawable.ic_more);

		if ( fFrom_MonthlyCalendarPreference || fFrom_WidgetPreference ) {
			// HEADER
			v_AllDayEvent = inflater.inflate(R.layout.preference_child, null);
			v_AllDayEvent.setMinimumHeight((int)(64*density));
			((TextView)v_AllDayEvent.findViewById(android.R.id.title)).setText(R.string.event_allday_default);
			LinearLayout ll=(LinearLayout)v_AllDayEvent.findViewById(android.R.id.widget_frame);
			ImageView iv1=new ImageView(this);
			iv1.setImageResource(R.drawable.ic_more);
			ll.addView(iv1);
			calendarsList.addHeaderView(v_AllDayEvent);

			// HEADER
			v_TimeEvent = inflater.inflate(R.layout.preference_child, null);
			v_TimeEvent.setMinimumHeight((int)(64*density));
			((TextView)v_TimeEvent.findViewById(android.R.id.title)).setText(R.string.event_time_default);
			LinearLayout ll1=(LinearLayout)v_TimeEvent.findViewById(android.R.id.widget_frame);
			ImageView iv2=new ImageView(this);
			iv2.setImageResource(R.drawable.ic_more);
			ll1.addView(iv2);
			calendarsList.addHeaderView(v_TimeEvent);
		} 

		// FOOTER
		View v=inflater.inflate(R.layout.simple_list_item_1_ex, null);
		((TextView)v.findViewById(android.R.id.text1)).setText(R.string.event_reload);
		calendarsList.addFooterView(v);

		// BODY
		calendarsAdapter=new CalendarsSelectAdapter(this,R.layout.calendars_list_item,confDat.calendars);
		calendarsList.setAdapter(calendarsAdapter);

		// An empty saved list triggers an immediate load from the calendar provider.
		if ( confDat.calendars.size()==0 ) {
			refreshCalendars();
		}

		setSummary();
	}
	
	void setSummary() {
		// The default-effect header views only exist in these two modes, so the guard also avoids
		// touching null views.
		if ( fFrom_MonthlyCalendarPreference || fFrom_WidgetPreference ) {
			TextView tv=(TextView)v_AllDayEvent.findViewById(android.R.id.summary);
			tv.setText(eventEffects[confDat.fEventEffectAllDay]);
			TextView tv1=(TextView)v_TimeEvent.findViewById(android.R.id.summary);
			tv1.setText(eventEffects[confDat.fEventEffectTimed]);
		}
}
	
	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	static class CalendarsSelectAdapterViewHolder {
		TextView text1;
		TextView text2;
		TextView color;
		ImageView visible;
		TextView selected;
	}

	public class CalendarsSelectAdapter extends ArrayAdapter<CalendarsData> {

		private ArrayList<CalendarsData> items;
		private int rowResourceId;
		
		public CalendarsSelectAdapter(Context context, int resourceId, ArrayList<CalendarsData> items) {
			super(context, resourceId, items);
			this.items = items;
			rowResourceId=resourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			CalendarsSelectAdapterViewHolder holder;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(rowResourceId, null);

				holder=new CalendarsSelectAdapterViewHolder();
				holder.text1=(TextView)v.findViewById(android.R.id.text1);
				holder.text2=(TextView)v.findViewById(android.R.id.text2);
				// Event-list mode only toggles visibility, so the effect summary line is hidden.
				if ( fFrom_EventListPreference ) {
					holder.text2.setVisibility(View.GONE);
				}
				holder.color=(TextView)v.findViewById(R.id.color);
				holder.visible=(ImageView)v.findViewById(R.id.visible);
				holder.selected=(TextView)v.findViewById(R.id.selected);

				v.setTag(holder);

			} 
			else {
				holder=(CalendarsSelectAdapterViewHolder)v.getTag();
			}

			CalendarsData item = items.get(position);

			if (item != null) {

				int color=item.defColor;

				holder.text1.setText(item.dName);
				holder.text1.setTextColor(color);
				holder.color.setBackgroundColor(color);
				boolean fView=false;
				boolean fSelectedOnly=false;
				if ( ctv_selectedonly!=null ) {
					fSelectedOnly=ctv_selectedonly.isChecked();
				}
				// The eye icon is off when selected-only is checked and the calendar is
				// unselected; otherwise a calendar on defaults is visible if either default effect
				// is nonzero, and one with its own settings if either of its own is, e.g.
				// fAllDay=0, fTimed=2 shows it.
				if ( fSelectedOnly && !item.fSelected) {
					fView=false;
				} else {
					if ( item.fDefault ) {
						if ( confDat.fEventEffectAllDay==0 && confDat.fEventEffectTimed==0 ) {
							fView=false;
						} else {
							fView=true;
						}
					} else {
						if ( item.fAllDay == 0 && item.fTimed == 0 ) {
							fView=false;
						} else {
							fView=true;
						}
					}
				}
				holder.visible.setImageResource(fView ? R.drawable.ic_menu_view_enable : R.drawable.ic_menu_view_disable);
				holder.selected.setVisibility(item.fSelected ? View.VISIBLE : View.INVISIBLE);

				if ( fFrom_MonthlyCalendarPreference || fFrom_WidgetPreference ) {
					if ( item.fDefault ) {
						holder.text2.setText(R.string.event_use_default);
					} else {
						color=item.color;
						// Builds a summary such as "All day:[x] Time:[y]" with the effect names in
						// white, rendered through Html.fromHtml.
						final String html =
								label_allday+":<font color=\"#FFFFFF\">[" + eventEffects[item.fAllDay] + "]</font> "
							   +label_time+":<font color=\"#FFFFFF\">[" + eventEffects[item.fTimed]  + "]</font>";
						
						holder.text2.setText(Html.fromHtml(html,null,null));
					}
				}
			}

			return v;
		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Positions count header rows too; e.g. monthly mode with 5 calendars has 3 headers and 1
		// footer, so getCount is 9 and position 8 gives pos 5, which hits the reload footer.
		final int headerViewsCount=l.getHeaderViewsCount();
		final int footerViewsCount=l.getFooterViewsCount();
		
		int pos=position-headerViewsCount;
		int effpos=pos;
		if ( effpos >= (l.getCount()-headerViewsCount-footerViewsCount)) {
			refreshCalendars();
		} else if ( pos < 0 ) {
			// Converts a negative pos back to a header index: position 1 gives pos -2, then 1,
			// opening the all-day default dialog.
			pos+=headerViewsCount;
			if ( pos == 0 ) {
				toggleSelectedOnly();
			} else if (pos == 1) {
				selectEventEffect(-1,0);
			} else if ( pos ==2 ) {
				selectEventEffect(-1,1);
			}
		} else if ( effpos >= 0 ) {
			if ( fFrom_EventListPreference ) {
				selectEventEffect(effpos);
			} else if ( fFrom_MonthlyCalendarPreference || fFrom_WidgetPreference ) {
				preSelectEventEffect(effpos);
			}
		}
	}


	@Override
	protected void onDestroy() {
		boolean toggle;
		if ( fFrom_EventListPreference ) {
			SharedPreferences.Editor preed=this.getSharedPreferences(getPackageName()+".EventList", 0).edit();
			confDat.savePreferences(this,preed);
		} else if ( fFrom_MonthlyCalendarPreference ) {
			SharedPreferences.Editor preed=this.getSharedPreferences(getPackageName()+".MonthlyCalendar", 0).edit();
			confDat.savePreferences(this, preed);
		} else if ( fFrom_WidgetPreference ) {
			confDat.savePreferences(this, appWidgetID);
		}
		// Flipping this boolean means the stored value always changes, which fires any change
		// listener registered on the default preferences.
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor preed=prefs.edit();
		toggle=prefs.getBoolean("dummy", false);
		preed.putBoolean("dummy", !toggle);
		preed.commit();

		super.onDestroy();
	}

	void toggleSelectedOnly() {
		if ( ctv_selectedonly !=null ) {
			ctv_selectedonly.toggle();
			confDat.fSelectedOnly=ctv_selectedonly.isChecked();
		
			calendarsList.invalidateViews();
			// The selected-only choice is stored in confDat and persisted in onDestroy.
			setResult(Activity.RESULT_OK);
		}
	}

	void refreshCalendars() {

		// Fetches into a fresh list and then copies into confDat.calendars, keeping the same list
		// instance the adapter holds.
		ArrayList<CalendarsData> calendars=new ArrayList<CalendarsData>();
		CalendarLib.getCalendars(this, calendars);
		// Allday=show, Time=show
		if ( fFrom_EventListPreference ) {
			// Event-list mode resets both default effects to 1 on reload.
			confDat.fEventEffectAllDay=1;
			confDat.fEventEffectTimed=1;
		}
	
		// Reloading replaces every calendar entry, discarding per-calendar settings made so far.
		confDat.calendars.clear();
		for ( CalendarsData cal: calendars) {
			confDat.calendars.add(cal);
		}
		
		calendarsAdapter.notifyDataSetChanged();
	}

	/**
	 * Event-list variant: "Show" puts the calendar back on defaults with both effects 1, and
	 * "Hide" gives it its own settings with both effects 0.
	 */
	void selectEventEffect(int eventPos) {

		final String items[]= new String[] { "Show","Hide" };

		final CalendarsData cdat=confDat.calendars.get(eventPos);
		
		if (cdat != null) {
			new AlertDialog.Builder(CalendarsSelectActivity.this)
					.setTitle(cdat.dName)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if ( which== 0 ) {
								cdat.fDefault=true;
								cdat.fAllDay=1;
								cdat.fTimed=1;
								calendarsList.invalidateViews();
							} else if (which== 1 ) {
								cdat.fDefault=false;
								cdat.fAllDay=0;
								cdat.fTimed=0;
								calendarsList.invalidateViews();
							}
							setResult(Activity.RESULT_OK);
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	void preSelectEventEffect(final int eventPos) {

		// Menu indices used below: 0 returns to defaults, 1 and 2 open the all-day or timed effect
		// chooser, 3 hides the calendar.
		final String items[] =getResources().getStringArray(R.array.event_menu);

		final CalendarsData cdat=confDat.calendars.get(eventPos);
		
		new AlertDialog.Builder(CalendarsSelectActivity.this)
				.setTitle(cdat.dName)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if ( which== 0 ) {
							cdat.fDefault=true;
							calendarsList.invalidateViews();
						} else if (which==1 || which ==2){
							// which-1 maps menu item 1 to fEvent 0 (all-day) and item 2 to fEvent
							// 1 (timed).
							selectEventEffect(eventPos,which-1);
						} else if ( which == 3 ) {
							cdat.fDefault=false;
							cdat.fAllDay=0;
							cdat.fTimed=0;
							calendarsList.invalidateViews();
						}
					}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}
	
	/**
	 * eventPos -1 edits the default effects in confDat; otherwise it edits calendar eventPos.
	 * fEvent 0 means all-day events and 1 means timed events.
	 */
	void selectEventEffect(final int eventPos, final int fEvent) {
		String title="default";
		int selected=-1;
		if ( eventPos == -1 ) {
			if ( fEvent ==0 ) {
				selected=confDat.fEventEffectAllDay;
			} else if (fEvent ==1 ){
				selected=confDat.fEventEffectTimed;
			}
		} else {
			CalendarsData cdat=confDat.calendars.get(eventPos);
			title=cdat.dName;
			if ( cdat.fDefault ) {
				// A calendar still on defaults shows no preselected choice, since -1 checks no
				// item.
				selected=-1;
			} else {
				if ( fEvent == 0 ) {
					selected=cdat.fAllDay;
				} else if (fEvent ==1 ){
					selected=cdat.fTimed;
				}
			}
		}
		if  ( fEvent ==0 ) {
			title+=" (Allday Event)";
		} else if ( fEvent ==1 ){
			title+=" (Time Event)";
		}
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setSingleChoiceItems(this.eventEffects, selected, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						if ( eventPos == -1 ) {
							if ( fEvent ==0 ) {
								confDat.fEventEffectAllDay=which;
							} else if (fEvent ==1 ){
								confDat.fEventEffectTimed=which;
							}
							setSummary();
						} else {
							final CalendarsData cdat=confDat.calendars.get(eventPos);
							// Leaving defaults first copies both default effects and defColor into
							// the calendar, so the kind not being edited keeps its current
							// behaviour; e.g. defaults 2 and 1 and choosing timed 0 leave fAllDay
							// 2, fTimed 0.
							if ( cdat.fDefault ) {
								cdat.fDefault=false;
								cdat.color=cdat.defColor;
								cdat.fAllDay=confDat.fEventEffectAllDay;
								cdat.fTimed =confDat.fEventEffectTimed;
							} 
							if ( fEvent == 0 ) {
								cdat.fAllDay=which;
							} else if (fEvent ==1 ){
								cdat.fTimed=which;
							}
						}
						calendarsList.invalidateViews();
					}
				} )
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
