/*
 * Lets the user choose a main colour and a shadow colour for each part of a calendar, either for
 * the monthly calendar screen or for one home-screen widget. onCreate reads the "from" extra to
 * pick the source, loads a ConfigureData, and builds one list row per colourable element.
 * setColors copies ConfigureData's values into the rows and redraws them. Each row's two buttons
 * carry a "type/tag" string; onClick parses it and opens ColorPickerDialog2, whose callback writes
 * the chosen colour back into ConfigureData. Edits stay in memory until onDestroy saves them and
 * toggles a "dummy" preference.
 */
package com.mivario.calendarwidget2;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ColorSettingActivity extends ListActivity implements View.OnClickListener{
	/**
	 * Row tags link a list row, its button tags and the ConfigureData field it edits; setColors
	 * and onClick compare against these exact strings.
	 */
	private static final String TAG_YEARMONTH = "YearMonth";
	private static final String TAG_DAY = "Day";
	private static final String TAG_LINE = "Line";
	private static final String TAG_TODAY = "Today";
	private static final String TAG_SPACE = "Space";
	private static final String TAG_WEEKNUMBER = "WeekNumber";
	private static final String TAG_SUNDAY = "Sunday";
	private static final String TAG_MONDAY = "Monday";
	private static final String TAG_TUESDAY = "Tuesday";
	private static final String TAG_WEDNESDAY = "Wednesday";
	private static final String TAG_THURSDAY = "Thursday";
	private static final String TAG_FRIDAY = "Friday";
	private static final String TAG_SATURDAY = "Saturday";

	private ListView colorsList = null;
	private ColorsAdapter colorsAdapter = null;

	/**
	 * At most one of these two flags is set in onCreate, and it decides which reset dialog, which
	 * rows and which save path apply.
	 */
	private boolean fFrom_MonthlyCalendarPreference = false;
	private boolean fFrom_WidgetPreference = false;
	/**
	 * Stays null for the event-list caller and any unknown caller, which makes onCreate finish the
	 * screen.
	 */
	private ConfigureData confDat = null;
	/**
	 * Set only on the widget path; it is also the key under which onDestroy saves the colours.
	 */
	private int appWidgetID;

		
	/**
	 * Backs the adapter directly, so rows added after setAdapter still appear once the list is
	 * redrawn.
	 */
	private ArrayList<ColorSettingData> colorsItem;

	class ColorSettingData {
		String title;
		String tag;
		int color1;
		int color2;
		public ColorSettingData(String title, String tag, int color1, int color2) {
			this.title = title;
			this.tag = tag;
			this.color1 = color1;
			this.color2 = color2;
		}
		/**
		 * Both colours start at 0 here; setColors fills them from ConfigureData before the list is
		 * drawn.
		 */
		public ColorSettingData(String title, String tag) {
			this.title = title;
			this.tag = tag;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent it = getIntent();
		String from = it.getStringExtra("from");
		// A missing "from" extra means there is no source to edit, so the screen closes before any
		// view is built.
		if(from == null){
			///ここに来てはいけない
			this.finish();
			return;
		}
		else if(from.equals(EventListPreference.class.getName())){
			///何もしなくていいよ
		}
		else if(from.equals(MonthlyCalendarPreference.class.getName())){
			fFrom_MonthlyCalendarPreference = true;
            SharedPreferences prefs = getSharedPreferences(getPackageName()+".MonthlyCalendar",MODE_PRIVATE);
            confDat = new ConfigureData(prefs);
		}
		else if(from.equals(WidgetPreference.class.getName()) || from.equals(WidgetPreference2x2.class.getName()) || from.equals(WidgetPreference3x3.class.getName()) || from.equals(WidgetPreference4x3.class.getName())){

			// A widget id of 0, including a missing extra, reports RESULT_CANCELED to the caller
			// and closes the screen.
			appWidgetID = it.getIntExtra("WidgetId", 0);
			if (appWidgetID == 0) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
    		
			fFrom_WidgetPreference = true;
			confDat = new ConfigureData(this,appWidgetID);
			
		}
		// The event list and any other caller have no colours to edit, so the screen closes at
		// once.
		if (confDat == null) {
			finish();
			return;
		}
		
		//リストフィラー読み込み
		colorsList = getListView();
		// The same restore-defaults row is added as both a footer and a header, so the reset is
		// reachable from either end of the list.
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.simple_list_item_1_ex, null);
		TextView tv = (TextView)v.findViewById(android.R.id.text1);
		tv.setText(R.string.color_restore_defaults);
		colorsList.addFooterView(v);
		v = li.inflate(R.layout.simple_list_item_1_ex, null);
		tv = (TextView)v.findViewById(android.R.id.text1);
		tv.setText(R.string.color_restore_defaults);
		colorsList.addHeaderView(v);

		/////アダプタに
		colorsItem = new ArrayList<ColorSettingData>();
		colorsAdapter = new ColorsAdapter(this, R.layout.color_list_item, colorsItem);
		colorsList.setAdapter(colorsAdapter);

		// The monthly calendar gets 11 rows; the widget also gets the Day and Space rows, 13 in
		// all.
		colorsItem.add(new ColorSettingData(getString(R.string.color_yearmonth), TAG_YEARMONTH));
		if(fFrom_WidgetPreference)colorsItem.add(new ColorSettingData(getString(R.string.color_day), TAG_DAY));
		colorsItem.add(new ColorSettingData(getString(R.string.color_line), TAG_LINE));
		colorsItem.add(new ColorSettingData(getString(R.string.color_today), TAG_TODAY));
		if(fFrom_WidgetPreference)colorsItem.add(new ColorSettingData(getString(R.string.color_space), TAG_SPACE));
		colorsItem.add(new ColorSettingData(getString(R.string.color_weeknumber), TAG_WEEKNUMBER));
		String[] weekName = new String[7];
		// getWeekName fills the seven slots starting with Sunday at index 0, which matches the
		// cr_week index used for each weekday tag.
		CalendarLib.getWeekName(weekName);
		colorsItem.add(new ColorSettingData(weekName[0], TAG_SUNDAY));
		colorsItem.add(new ColorSettingData(weekName[1], TAG_MONDAY));
		colorsItem.add(new ColorSettingData(weekName[2], TAG_TUESDAY));
		colorsItem.add(new ColorSettingData(weekName[3], TAG_WEDNESDAY));
		colorsItem.add(new ColorSettingData(weekName[4], TAG_THURSDAY));
		colorsItem.add(new ColorSettingData(weekName[5], TAG_FRIDAY));
		colorsItem.add(new ColorSettingData(weekName[6], TAG_SATURDAY));

		// Rows hold no real colours until this call copies them from confDat.
		setColors();
	}


	/**
	 * Only the header and footer rows act here; the colour rows are handled by their own buttons
	 * through onClick.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int th = l.getHeaderViewsCount();
		int tf = l.getFooterViewsCount();

		// Shifting by the header count makes data rows run 0..tt-1. Example for the monthly list:
		// 1 header, 11 rows, 1 footer gives getCount 13 and tt 11; tapping position 0 gives -1
		// (header) and position 12 gives 11 (footer), and both call setDefault.
		position -= th;
		int tt = l.getCount() - th - tf;

		if (position >= tt) {
			setDefault();
		} else if (position < 0) {
			setDefault();
		}
	}

	
	/**
	 * Each reset changes only confDat and the rows; nothing is written to storage until onDestroy.
	 */
	void setDefault(){

		if(fFrom_MonthlyCalendarPreference){
			new AlertDialog.Builder(this)
			.setTitle(R.string.color_restore_defaults)
			.setMessage("Are you sure?")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					confDat.setDefaultColor();
					setColors();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		}
		else if(fFrom_WidgetPreference){
			// Choice 0 of the color_menu array calls setDefaultColor and any other choice calls
			// setDefaultColorW.
			final String[] items = this.getResources().getStringArray(R.array.color_menu);
			new AlertDialog.Builder(this)
			.setTitle(R.string.color_restore_defaults)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						confDat.setDefaultColor();
					}
					else {
						confDat.setDefaultColorW();
					}
					setColors();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		}
	}


	@Override
	protected void onDestroy() {
		// Colours picked or reset while the screen was open are persisted only here. When onCreate
		// finished early, neither flag is set and nothing is saved.
		if (fFrom_MonthlyCalendarPreference) {
			SharedPreferences.Editor preed = getSharedPreferences(this.getPackageName()+".MonthlyCalendar",MODE_PRIVATE).edit();
			confDat.savePreferences(this,preed);

		}
		else if(fFrom_WidgetPreference){
			confDat.savePreferences(this,appWidgetID);
		}
		

		//dummy の値を反転させる
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The dummy flag is still toggled even when the screen closed early.
		SharedPreferences.Editor preed = prefs.edit();
		boolean update = prefs.getBoolean("dummy", false);
		// Writing the opposite of the stored value makes the preference differ on every exit, so
		// listeners on the default preferences always see a change.
		preed.putBoolean("dummy",update?false:true );
		preed.commit();
		
		super.onDestroy();
	}

	/**
	 * Copies the current confDat colours into every row, matching by tag, then forces visible rows
	 * to redraw. It runs after loading, after a reset and after each pick.
	 */
	void setColors(){

		for(ColorSettingData col : colorsItem){
			if(col.tag.equals(TAG_YEARMONTH)){
				col.color1 = confDat.cr_yearmonth;
				col.color2 = confDat.cr_yearmonth_shadow;
			}
			else if(col.tag.equals(TAG_DAY)){
				col.color1 = confDat.cr_day;
				col.color2 = confDat.cr_day_shadow;
			}
			else if(col.tag.equals(TAG_LINE)){
				col.color1 = confDat.cr_line;
				col.color2 = confDat.cr_line_shadow;
			}
			else if(col.tag.equals(TAG_TODAY)){
				col.color1 = confDat.cr_today;
				col.color2 = confDat.cr_today_shadow;
			}
			else if(col.tag.equals(TAG_SPACE)){
				col.color1 = confDat.cr_space;
				col.color2 = confDat.cr_space_shadow;
			}
			else if(col.tag.equals(TAG_WEEKNUMBER)){
				col.color1 = confDat.cr_weeknum;
				col.color2 = confDat.cr_weeknum_shadow;
			}
			else if(col.tag.equals(TAG_SUNDAY)){
				col.color1 = confDat.cr_week[0];
				col.color2 = confDat.cr_week_shadow[0];
			}
			else if(col.tag.equals(TAG_MONDAY)){
				col.color1 = confDat.cr_week[1];
				col.color2 = confDat.cr_week_shadow[1];
			}
			else if(col.tag.equals(TAG_TUESDAY)){
				col.color1 = confDat.cr_week[2];
				col.color2 = confDat.cr_week_shadow[2];
			}
			else if(col.tag.equals(TAG_WEDNESDAY)){
				col.color1 = confDat.cr_week[3];
				col.color2 = confDat.cr_week_shadow[3];
			}
			else if(col.tag.equals(TAG_THURSDAY)){
				col.color1 = confDat.cr_week[4];
				col.color2 = confDat.cr_week_shadow[4];
			}
			else if(col.tag.equals(TAG_FRIDAY)){
				col.color1 = confDat.cr_week[5];
				col.color2 = confDat.cr_week_shadow[5];
			}
			else if(col.tag.equals(TAG_SATURDAY)){
				col.color1 = confDat.cr_week[6];
				col.color2 = confDat.cr_week_shadow[6];
			}
		}

		// Row objects are changed in place, so invalidateViews is needed for the new swatch
		// colours to show.
		colorsList.invalidateViews();
	}

	/////////////////////////////////////////////////////////////////////////////// colors
	static class ColorsAdapterViewHolder {
		/**
		 * Holds the views looked up once per inflated row; getView stores it with setTag so
		 * recycled rows skip findViewById.
		 */
		TextView text1;
		TextView color1;
		TextView color2;
		Button button1;
		Button button2;
	}


	public class ColorsAdapter extends ArrayAdapter<ColorSettingData> {
		private ArrayList<ColorSettingData> items;
		private int rowResourceId;

		public ColorsAdapter(Context context, int ResourceId, ArrayList<ColorSettingData> items) {
			super(context, ResourceId, items);
			this.items = items;
			rowResourceId = ResourceId;
		}


		/**
		 * Reuses convertView when given, then rebinds the swatches, title and both button tags for
		 * the row at this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ColorsAdapterViewHolder holder;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(rowResourceId, null);

				holder = new ColorsAdapterViewHolder();
				holder.text1 = (TextView) v.findViewById(android.R.id.text1);
				holder.color1 = (TextView)v.findViewById(R.id.color1);
				holder.color2 = (TextView)v.findViewById(R.id.color2);
				holder.button1 = (Button)v.findViewById(R.id.button1);
				holder.button2 = (Button)v.findViewById(R.id.button2);
				v.setTag(holder);
			}
			else {
				holder = (ColorsAdapterViewHolder) v.getTag();
			}

			ColorSettingData item = items.get(position);
			if (item != null) {

				holder.color1.setBackgroundColor(item.color1);
				holder.color2.setBackgroundColor(item.color2);

				holder.text1.setText(item.title);
				holder.button1.setOnClickListener(ColorSettingActivity.this);
				// The prefix 1 selects the main colour and 2 selects the shadow; onClick splits
				// this string again.
				holder.button1.setTag( "1/" + item.tag);
				holder.button2.setOnClickListener(ColorSettingActivity.this);
				holder.button2.setTag( "2/" + item.tag);
				// Today has no shadow swatch, so its second button and swatch are hidden. The else
				// branch restores them because a recycled view may still be hidden from a Today
				// row.
				if(item.tag.equals(TAG_TODAY)){
					holder.button2.setVisibility(View.INVISIBLE);
					holder.color2.setVisibility(View.INVISIBLE);
				}
				else{
					holder.button2.setVisibility(View.VISIBLE);
					holder.color2.setVisibility(View.VISIBLE);
				}
			}
			return v;
		}
	}

	/**
	 * Set by onClick and read again by the picker callback, so they hold the button that opened
	 * the most recent picker.
	 */
	String TYPE;
	String TAG;
	
	@Override
	public void onClick(View view) {

		// Example: the tag "2/Sunday" gives TYPE "2" and TAG "Sunday"; substring(2) skips the
		// slash, so the lookup reads cr_week_shadow[0].
		TAG = (String) view.getTag();
		TYPE = TAG.substring(0,1);
		TAG = TAG.substring(2);

		int color = 0;
		// Type 2 reads the shadow colour and any other type reads the main colour; a tag that
		// matches no branch leaves the starting colour at 0.
		int type = Integer.parseInt(TYPE);
		if(TAG.equals(TAG_YEARMONTH)){
			if(type==2) color = confDat.cr_yearmonth_shadow;
			else color = confDat.cr_yearmonth;
		}
		else if(TAG.equals(TAG_DAY)){
			if(type==2) color = confDat.cr_day_shadow;
			else color = confDat.cr_day;
		}
		else if(TAG.equals(TAG_LINE)){
			if(type==2) color = confDat.cr_line_shadow;
			else color = confDat.cr_line;
		}
		else if(TAG.equals(TAG_TODAY)){
			if(type==2) color = confDat.cr_today_shadow;
			else color = confDat.cr_today;
		}
		else if(TAG.equals(TAG_SPACE)){
			if(type==2) color = confDat.cr_space_shadow;
			else color = confDat.cr_space;
		}
		else if(TAG.equals(TAG_WEEKNUMBER)){
			if(type==2) color = confDat.cr_weeknum_shadow;
			else color = confDat.cr_weeknum;
		}
		else if(TAG.equals(TAG_SUNDAY)){
			if(type==2) color = confDat.cr_week_shadow[0];
			else color = confDat.cr_week[0];
		}
		else if(TAG.equals(TAG_MONDAY)){
			if(type==2) color = confDat.cr_week_shadow[1];
			else color = confDat.cr_week[1];
		}
		else if(TAG.equals(TAG_TUESDAY)){
			if(type==2) color = confDat.cr_week_shadow[2];
			else color = confDat.cr_week[2];
		}
		else if(TAG.equals(TAG_WEDNESDAY)){
			if(type==2) color = confDat.cr_week_shadow[3];
			else color = confDat.cr_week[3];
		}
		else if(TAG.equals(TAG_THURSDAY)){
			if(type==2) color = confDat.cr_week_shadow[4];
			else color = confDat.cr_week[4];
		}
		else if(TAG.equals(TAG_FRIDAY)){
			if(type==2) color = confDat.cr_week_shadow[5];
			else color = confDat.cr_week[5];
		}
		else if(TAG.equals(TAG_SATURDAY)){
			if(type==2) color = confDat.cr_week_shadow[6];
			else color = confDat.cr_week[6];
		}

		
		// The picker opens on the current colour forced to full alpha; its callback writes the
		// chosen value into the same field the lookup above read.
		new ColorPickerDialog2(this, new ColorPickerDialog2.OnColorChangedListener() {
			public void colorChanged(int color) {
				// Forces an opaque colour, so a picked 0x00336699 is stored as 0xFF336699.
				color |= 0xFF000000;
				int type = Integer.parseInt(TYPE);

				if(TAG.equals(TAG_YEARMONTH)){
					if(type==2) confDat.cr_yearmonth_shadow = color;
					else confDat.cr_yearmonth = color;
				}
				else if(TAG.equals(TAG_DAY)){
					if(type==2) confDat.cr_day_shadow = color;
					else confDat.cr_day = color;
				}
				else if(TAG.equals(TAG_LINE)){
					if(type==2) confDat.cr_line_shadow = color;
					else confDat.cr_line = color;
				}
				else if(TAG.equals(TAG_TODAY)){
					if(type==2) confDat.cr_today_shadow = color;
					else confDat.cr_today = color;
				}
				else if(TAG.equals(TAG_SPACE)){
					if(type==2) confDat.cr_space_shadow = color;
					else confDat.cr_space = color;
				}
				else if(TAG.equals(TAG_WEEKNUMBER)){
					if(type==2) confDat.cr_weeknum_shadow = color;
					else confDat.cr_weeknum = color;
				}
				else if(TAG.equals(TAG_SUNDAY)){
					if(type==2) confDat.cr_week_shadow[0] = color;
					else confDat.cr_week[0] = color;
				}
				else if(TAG.equals(TAG_MONDAY)){
					if(type==2) confDat.cr_week_shadow[1] = color;
					else confDat.cr_week[1] = color;
				}
				else if(TAG.equals(TAG_TUESDAY)){
					if(type==2) confDat.cr_week_shadow[2] = color;
					else confDat.cr_week[2] = color;
				}
				else if(TAG.equals(TAG_WEDNESDAY)){
					if(type==2) confDat.cr_week_shadow[3] = color;
					else confDat.cr_week[3] = color;
				}
				else if(TAG.equals(TAG_THURSDAY)){
					if(type==2) confDat.cr_week_shadow[4] = color;
					else confDat.cr_week[4] = color;
				}
				else if(TAG.equals(TAG_FRIDAY)){
					if(type==2) confDat.cr_week_shadow[5] = color;
					else confDat.cr_week[5] = color;
				}
				else if(TAG.equals(TAG_SATURDAY)){
					if(type==2) confDat.cr_week_shadow[6] = color;
					else confDat.cr_week[6] = color;
				}

				// Refreshes the rows so the new swatch appears at once; the value is saved only
				// when the screen is destroyed.
				setColors();
			}
		}, (color|0xFF000000)).show();
	}
	
}
