/*
 * Shows a scrolling list of calendar event instances read from the platform calendar content
 * provider, loaded in small pages by a background task. onCreate takes a widget id and size from
 * the launching intent, adds a header and a footer progress row, then calls refresh(), which
 * resets the list and the time window and starts a ReadEventTask. The task queries a one-year
 * window forward from TLEndTime or backward from TLStartTime and turns cursor rows into EventItems
 * through addItem. onPostExecute then appends or prepends those items on the UI thread. A non-null
 * readEventTask lets only one read run at a time, and EventAdapter draws each item according to
 * the display preferences.
 */
package com.mivario.calendarwidget2;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Also acts as the list's scroll listener, so dragging to the bottom can start the next page
 * without tapping the footer row.
 */
public class EventListActivity extends ListActivity implements AbsListView.OnScrollListener {
	/**
	 * Backing list handed to eventAdapter, which adds to and inserts into this same list. addItem
	 * checks it for IDs that are already shown. It is created once in refresh() and cleared on
	 * every later refresh.
	 */
	private ArrayList<EventItem> eventItems = null;
	private EventAdapter eventAdapter = null;
	/**
	 * Set true when a read task starts showing progress and false when its results have been
	 * merged.
	 */
	boolean BGTaskWork = false;
	/**
	 * True from the start of a touch scroll until the list goes idle. A fling does not reset it,
	 * so a fling that follows a drag can still trigger auto-loading in onScroll.
	 */
	boolean Scrolling = false;
	/**
	 * True only when the last finished read added at least one item. After an empty page,
	 * scrolling stops loading automatically, but header and footer taps still start reads.
	 */
	boolean bAutoUpdate = false;

	private ConfigureData confDat;	// カレンダ設定データ

	// 設定項目
	boolean fDayCount = true;			// 日数表示
	boolean fDayCountDesc = false;		// 経過表示
	boolean fCalendarName = true;		// カレンダ名表示
	boolean fWeekDay = false;			// 曜日表示
	boolean fLegacyLook = false;		// 旧Look表示

	int itemindex = 0;
	boolean enditem = false;

	private String widgetSize = null;

	/**
	 * Footer row (progress_row) and header row (progress_row_prev). onListItemClick treats taps on
	 * them as requests for the next and previous page.
	 */
	private View progress_row;
	private View progress_row_prev;

	private Time recycleTime = null;

	/**
	 * Identify which provider URI and column layout produced events. Below SDK 14, readMode
	 * remembers the first source that returned rows, so later pages skip the other sources.
	 */
	public final static int READ_MODE_UNKNOWN = -1;
	public final static int READ_MODE_STANDARD = 1;
	public final static int READ_MODE_STANDARD2 = 2;
	public final static int READ_MODE_FROYO = 3;

	/**
	 * Bounds of the loaded timeline in epoch milliseconds. NEXT reads start at TLEndTime, PREV
	 * reads end at TLStartTime, and addItem widens both as items are accepted.
	 */
	Long TLStartTime;
	Long TLEndTime;

	int value;
	int value2;

	String intentUri;
	int readMode;

	/**
	 * Non-null while a read is running. Every place that starts a read checks it first, and
	 * onPostExecute clears it.
	 */
	private ReadEventTask readEventTask = null;
	
	private int appWidgetID;

	private boolean fIS01 = false;
	
	/**
	 * Title, date/location and calendar-name sizes in sp. refresh() recomputes the second as 80%
	 * and the third as 70% of the first.
	 */
	private int mFontSize1 = 19;
	private int mFontSize2 = 16;
	private int mFontSize3 = 13;
	private AdView adView = null;

	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.gc();	// VMヒープ領域の整理

		fIS01 = ConfigureData.isIS01();
		
		appWidgetID = 0;
		widgetSize = null;
		// うけとったintentに処理依頼がある場合その処理を優先する
		Intent intent = getIntent();

		// The data string is split on '&' into at most two pieces, each read as key=value. For
		// example, "WidgetId=5&size=2x2" gives appWidgetID 5 and widgetSize "2x2". With a limit of
		// 2, any third pair stays inside the second value. A non-numeric WidgetId makes
		// Integer.parseInt throw NumberFormatException.
		String intentUri = intent.getDataString();
		if (intentUri != null) {
			String strs[] = intentUri.split("&", 2);
			if (strs.length > 0) {
				for (int i = 0;i < strs.length;i++) {
					int p = strs[i].indexOf("=");
					if (p >= 0) {
						if (strs[i].substring(0, p).equals("WidgetId")) {
							appWidgetID = Integer.parseInt(strs[i].substring(p + 1));
						} else if (strs[i].substring(0, p).equals("size")) {
							widgetSize = strs[i].substring(p + 1);
						}
					}
				}
			}
		}

		// Falls back to intent extras when the URI gave no id, or gave id 0. widgetSize is
		// replaced too, by null if the extra is absent.
		if (appWidgetID == 0) {
			appWidgetID = intent.getIntExtra("WidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
			widgetSize = intent.getStringExtra("size");
		}

		// Window features must be requested before any content view is set, so this runs ahead of
		// setContentView below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);

		// Unpaid installs (isPaymentChk below 1) get the layout with an ad banner. Otherwise
		// ListActivity's default list layout is used.
		if (MenuActivity.isPaymentChk(this) < 1) {
			setContentView(R.layout.event_list_activity_free);

			// 広告を入れる
			LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout);
			if (ll != null) {
				adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
				ll.addView(adView);
				AdRequest request = new AdRequest();
				adView.loadAd(request);
			}
		}

		getListView().setOnScrollListener(this);

		readMode = READ_MODE_UNKNOWN;

		// Header and footer rows are added before refresh() sets the adapter. This makes them list
		// positions 0 and count-1, which onListItemClick relies on.
		progress_row_prev = LayoutInflater.from(this).inflate(R.layout.event_list_progress, null);
		getListView().addHeaderView(progress_row_prev);

		progress_row = LayoutInflater.from(this).inflate(R.layout.event_list_progress, null);
		getListView().addFooterView(progress_row);

		refresh();
	}

	void refresh() {
		// Returns at once while a read is running. A refresh asked for then, for example from
		// onActivityResult, is dropped rather than queued.
		if (readEventTask != null ) {
			return;
		}

		if (eventItems == null) {
			eventItems = new ArrayList<EventItem>();
		}

		if (eventAdapter == null) {
			eventAdapter = new EventAdapter(this, R.layout.event_list_item, eventItems);
			setListAdapter(eventAdapter);
		}

		// Display switches are re-read from the default preferences on each refresh, so changes
		// made in EventListPreference apply once it returns RESULT_OK.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		fDayCount = prefs.getBoolean("event_list_daycount", true);
		fDayCountDesc = prefs.getBoolean("event_list_daycount_desc", false);
		fCalendarName = prefs.getBoolean("event_list_calendar_name", false);
		fWeekDay = prefs.getBoolean("event_list_week_day", false);
		fLegacyLook = prefs.getBoolean("event_legacy", false);
		
		// The saved size string is matched against the first four entries of the fontsize array,
		// so the array must hold at least four. An unmatched value keeps the previous title size.
		// For example, entry 3 gives 22, then (int)17.6 = 17 and (int)15.4 = 15, while the default
		// 19 gives 15 and 13.
		String strs[] = getResources().getStringArray(R.array.fontsize);
		String setting = prefs.getString("event_list_fontsize", strs[2]);
		if (setting.equals(strs[0])) {
			mFontSize1 = 15;
		} else if (setting.equals(strs[1])) {
			mFontSize1 = 17;
		} else if (setting.equals(strs[2])) {
			mFontSize1 = 19;
		} else if (setting.equals(strs[3])) {
			mFontSize1 = 22;
		}
		mFontSize2 = (int)(mFontSize1 * 0.8);
		mFontSize3 = (int)(mFontSize1 * 0.7);

		// 設定ファイル読み込み
		prefs = getSharedPreferences(getPackageName()+".EventList", MODE_PRIVATE);
		confDat = new ConfigureData(prefs);

		eventItems.clear();

		// The timeline is anchored at the current minute with both bounds equal. The first NEXT
		// read therefore covers now to now + 365 days, and the first PREV read covers the year
		// before now.
		Calendar aday = Calendar.getInstance();
		aday.set(Calendar.SECOND, 0);
		aday.set(Calendar.MILLISECOND, 0);

		TLStartTime = aday.getTimeInMillis();
		TLEndTime = TLStartTime;

		readEventTask = new ReadEventTask();
		readEventTask.execute(ReadEventTask.DIRECT_MODE_NEXT);
	}

	@Override
	protected void onDestroy() {
		if (adView != null) adView.destroy();
		super.onDestroy();
	}

	/**
	 * The only activity started for a result is the event-list settings screen, so RESULT_OK means
	 * display options may have changed and the list is reloaded.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			refresh();
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Positions include the header at 0 and the footer at count-1, so item positions are
		// shifted by one. If a read is already running, a header or footer tap falls through to
		// the else branch. For example, with 3 items count is 5, a footer tap gives index 3, no
		// item, and the calendar opens at time 0.
		int count = l.getCount();

		if (position == count-1 && readEventTask == null) {
			readEventTask = new ReadEventTask();
			readEventTask.execute(ReadEventTask.DIRECT_MODE_NEXT);
		} else if (position == 0 && readEventTask == null) {
			readEventTask = new ReadEventTask();
			readEventTask.execute(ReadEventTask.DIRECT_MODE_PREV);
		} else {
			EventItem item = null;
			int index = position - 1;

			if (index >= 0 && index < eventItems.size()) {
				item = eventItems.get(index);
			}

			if (item != null) {
				CalendarLib.startCalendar(this, item.startTime);
			} else {
				CalendarLib.startCalendar(this, 0L);
			}
        }
	}

	/*
	 * 以下、スクロールリスナ
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Starts the next page when the last visible row reaches the total row count, for example
		// first 3 + visible 7 >= total 10. This happens only during a drag, only when no read is
		// running, and only if the previous page was non-empty.
		if (Scrolling) {
			// 最後の要素になったかチェック
			if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
				if (readEventTask == null && bAutoUpdate) {
					readEventTask = new ReadEventTask();
					readEventTask.execute(ReadEventTask.DIRECT_MODE_NEXT);
				}
			}
		}
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState) {
		case SCROLL_STATE_IDLE:
			Scrolling = false;
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			Scrolling = true;
			break;
		case SCROLL_STATE_FLING:
			// とりあえずノーチェック
			break;
		}
	}

	// IDチェック
	private boolean isExistAgendaID(ArrayList<EventItem> items, int id) {
		// Linear scan by event ID. It runs for every cursor row against both the shown list and
		// the pending buffer, so the cost grows with the number of loaded items.
		for (EventItem item : items) {
			if (item.ID == id) {
				return true;
			}
		}
		return false;
	}

	// 同一チェック
	private boolean isExistAgenda(EventItem srcItem) {
		// Two items count as the same if they share start, end and calendar id and have equal
		// titles, with two null titles treated as equal. Times are boxed Longs, so they are
		// compared by value through equals.
		for (EventItem item : eventItems) {
			if (item.startTime.equals(srcItem.startTime)
						&& item.endTime.equals(srcItem.endTime)
						&& item.calendar_id == srcItem.calendar_id
						&& (( item.title != null && srcItem.title!= null && item.title.equals(srcItem.title))
												|| (item.title== null && srcItem.title== null))) {
				return true;
			}
		}
		return false;
	}

	private void progress(boolean sw) {
		// Switches the header and footer rows and the title-bar spinner together, between the
		// loading state and the "read next/previous" prompts.
		if (sw) {
			progress_row.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			((TextView)progress_row.findViewById(R.id.text1)).setText(getString(R.string.now_loading));
			progress_row_prev.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			((TextView)progress_row_prev.findViewById(R.id.text1)).setText(getString(R.string.now_loading));
			setProgressBarIndeterminateVisibility(true);
		} else {
			progress_row.findViewById(R.id.progress).setVisibility(View.GONE);
			((TextView)progress_row.findViewById(R.id.text1)).setText(getString(R.string.event_read_next));
			progress_row_prev.findViewById(R.id.progress).setVisibility(View.GONE);
			((TextView)progress_row_prev.findViewById(R.id.text1)).setText(getString(R.string.event_read_prev));
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/*
	 * 以下、オプションメニュー関連
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.option_menu, menu);

		// Reuses the shared option menu, relabels its settings entry for this list and drops the
		// widget-settings entry.
		MenuItem item = menu.findItem(R.id.setting);
		item.setTitle(getString(R.string.option_event_list_settings));

		menu.removeItem(R.id.widget_setting);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// The settings screen is started for a result so onActivityResult can refresh. The widget
		// entry picks a preference screen by size string, passes the widget id along and closes
		// this activity. An unrecognised size does nothing.
		switch(item.getItemId()) {
		case R.id.widget_setting:
			{
				Intent intent = null;
				if (widgetSize.equals("2x1")) {
					intent = new Intent(this, WidgetPreference.class);
				} else if (widgetSize.equals("2x2")) {
					intent = new Intent(this, WidgetPreference2x2.class);
				} else if (widgetSize.equals("3x3")) {
					intent = new Intent(this, WidgetPreference3x3.class);
				}
		
				if (intent != null) {
					intent.putExtra("WidgetId",appWidgetID);
					intent.putExtra("size", widgetSize);
					startActivity(intent);
					finish();
				}
			}
			break;

		case R.id.setting:
			{
				Intent it = new Intent(this, EventListPreference.class);
				startActivityForResult(it, 0);
			}
			break;

		default:
			ret = false;
			break;
		}

		return ret;
	}

	// 指定時点からあと
	public static String getAfter(Context context, int year, int month, int day) {
		// aday keeps today's time of day with only the date changed, so the first difference is in
		// whole days, and 0 returns the "today" text. Otherwise start and end are ordered, whole
		// years are counted from start to end, then whole months, then leftover days. For example,
		// today Jan 10 and target Mar 15 give 0 years, 2 months (Mar 10 <= Mar 15 < Apr 10) and 5
		// days, followed by the "after" suffix.
		String after = "";
		boolean ago = false;

		Resources res = context.getResources();		
		Calendar today = Calendar.getInstance();

		long d;

		Calendar aday = (Calendar)today.clone();
		aday.set(Calendar.YEAR, year);
		aday.set(Calendar.MONTH, month);
		aday.set(Calendar.DAY_OF_MONTH, day);
		d = aday.getTimeInMillis();

		d = (d - today.getTimeInMillis()) / 86400000;

		if (d == 0) {
			return res.getString(R.string.event_today);
		} else {
			Calendar start;
			Calendar end;

			if (d < 0) {
				start = aday;
				end = today;
				ago = true;
			} else {
				start = today;
				end = aday;
			}

			int py = 0;
			int pm = 0;
			long endTime = end.getTimeInMillis();

			while (true) {
				Calendar _start = (Calendar)start.clone();
				_start.add(Calendar.YEAR, py+1);
				if (_start.getTimeInMillis() > endTime) {
					break;
				}
				++py;
			}
			start.add(Calendar.YEAR, py);

			while (true) {
				Calendar _start = (Calendar)start.clone();
				_start.add(Calendar.MONTH, pm+1);
				if (_start.getTimeInMillis() > endTime) {
					break;
				}
				++pm;
			}
			start.add(Calendar.MONTH, pm);
			d = (endTime - start.getTimeInMillis()) / 86400000;

			if (py != 0) {
				after += "" + py + res.getQuantityString(R.plurals._year, py);
			}
			if (pm != 0) {
				if (py != 0) {
					after += " ";
				}
				after += "" + pm + res.getQuantityString(R.plurals._month, pm);
			}
			if (d != 0) {
				if (pm != 0) {
					after += " ";
				}
				after += "" + d + res.getQuantityString(R.plurals._day, (int)d);
			}
			if (ago) {
				after += res.getString(R.string.ag_ago);
			} else {
				after += res.getString(R.string.ag_after);
			}

			return after;
		}
	}

	/**
	 * One event instance as shown in a row. Its private fields are filled directly by addItem,
	 * which the enclosing class is allowed to do.
	 */
	public class EventItem {
		/**
		 * Event ID from the cursor, used by isExistAgendaID so rows already loaded are skipped.
		 */
		private int ID = 0;

		private String title = "";
		private String calendarName = "";
		private String location = null;
		/**
		 * ARGB colour. It defaults to opaque white, and addItem replaces it with the provider
		 * colour or with a configured calendar's default colour.
		 */
		private int color = 0xffffffff;
		private Long startTime = 0L;
		private Long endTime = 0L;
		private boolean fAllDay = false;
		/**
		 * Stays -1 when the cursor has no calendar_id column, and addItem then skips the
		 * per-calendar filter.
		 */
		private int calendar_id = -1;

		/**
		 * Date badge values taken from the start time in setTime.
		 */
		private int day = 0;
		private String month = "";
		private String week = "";

		/**
		 * All-day times are passed through CalendarLib.convertUtcToLocal before being stored, and
		 * the day, month name and weekday are taken from the stored local start.
		 */
		public void setTime(Long start, Long end, boolean all) {
			this.fAllDay = all;
			startTime = start;
			endTime = end;
			if (all) {
				startTime = CalendarLib.convertUtcToLocal(recycleTime, startTime);
				endTime = CalendarLib.convertUtcToLocal(recycleTime, endTime);
			}

			Calendar aday = Calendar.getInstance();
			aday.setTimeInMillis(startTime);
			day = aday.get(Calendar.DAY_OF_MONTH);
			month = DateUtils.getMonthString(aday.get(Calendar.MONTH), 0);
			week = DateUtils.getDayOfWeekString(aday.get(Calendar.DAY_OF_WEEK), 0);
		}

		// 本日の場合0になるとよくない
		public int getDayCount() {
			// Signed whole days from now: 0 while the event is in progress, negative for past
			// events measured to their end date, and positive for upcoming events measured to
			// their start date. aday2 keeps the current time with only the date replaced, so the
			// division truncates exactly. For example, an all-day event that ended at today's
			// 00:00 uses end-1 ms, which is yesterday, giving -1. A timed event later today gives
			// 0.
			int ret = 0;

			Calendar aday = Calendar.getInstance();
			Calendar aday2 = (Calendar)aday.clone();

			Calendar work = (Calendar)aday.clone();

			long d = aday.getTimeInMillis();

			if (startTime < d && endTime > d) {
				// 進行中のＳＣは0とする
			} else if (endTime < d) {
				// 終了日を算出
				if (fAllDay) {
					work.setTimeInMillis(endTime - 1);
				} else {
					work.setTimeInMillis(endTime);
				}
				aday2.set(Calendar.YEAR, work.get(Calendar.YEAR));
				aday2.set(Calendar.MONTH, work.get(Calendar.MONTH));
				aday2.set(Calendar.DAY_OF_MONTH, work.get(Calendar.DAY_OF_MONTH));
				
				d = aday2.getTimeInMillis();
				ret = (int)((d - aday.getTimeInMillis()) / 86400000);
			} else {
				// 開始日を算出
				work.setTimeInMillis(startTime);
				aday2.set(Calendar.YEAR, work.get(Calendar.YEAR));
				aday2.set(Calendar.MONTH, work.get(Calendar.MONTH));
				aday2.set(Calendar.DAY_OF_MONTH, work.get(Calendar.DAY_OF_MONTH));
				
				d = aday2.getTimeInMillis();
				ret = (int)((d - aday.getTimeInMillis()) / 86400000);
			}

			return ret;
		}

		// 本日の場合、進行中ではDAY=0でよいが、開始時間から時間が経過している場合にはよくない
		public String getAfter(Context context) {
			// For past events aday02 moves to the end date and aday03 stays at now. For upcoming
			// events aday03 moves to the start date. Years, then months, then days are counted
			// from aday02 to aday03. For example, an end on Nov 20 seen on Jan 10 gives 1 month
			// (to Dec 20) and 21 days, then the "ago" suffix. An event starting later today gives
			// only the "after" suffix.
			String after = "";
			boolean ago = false;

			Resources res = context.getResources();		
			Calendar aday01 = Calendar.getInstance();
			Calendar aday02 = (Calendar)aday01.clone();
			Calendar aday03 = (Calendar)aday01.clone();

			Calendar work = (Calendar)aday01.clone();

			long d = aday01.getTimeInMillis();

			if (startTime < d && endTime > d) {
				// 進行中のＳＣは本日とする
				after = res.getString(R.string.event_today);
			} else {
				if (endTime < d) {
					// 終了日を算出
					if (fAllDay) {
						work.setTimeInMillis(endTime - 1);
					} else {
						work.setTimeInMillis(endTime);
					}
					aday02.set(Calendar.YEAR, work.get(Calendar.YEAR));
					aday02.set(Calendar.MONTH, work.get(Calendar.MONTH));
					aday02.set(Calendar.DAY_OF_MONTH, work.get(Calendar.DAY_OF_MONTH));

					ago = true;
				} else {
					// 開始日を算出
					work.setTimeInMillis(startTime);
					aday03.set(Calendar.YEAR, work.get(Calendar.YEAR));
					aday03.set(Calendar.MONTH, work.get(Calendar.MONTH));
					aday03.set(Calendar.DAY_OF_MONTH, work.get(Calendar.DAY_OF_MONTH));
				}

				int py = 0;
				int pm = 0;
				// This local shadows the item's endTime field and holds the later of the two dates
				// being compared.
				long endTime = aday03.getTimeInMillis();

				while (true) {
					work = (Calendar)aday02.clone();
					work.add(Calendar.YEAR, py+1);
					if (work.getTimeInMillis() > endTime) {
						break;
					}
					++py;
				}
				aday02.add(Calendar.YEAR, py);

				while (true) {
					work = (Calendar)aday02.clone();
					work.add(Calendar.MONTH, pm+1);
					if (work.getTimeInMillis() > endTime) {
						break;
					}
					++pm;
				}
				aday02.add(Calendar.MONTH, pm);
				d = (endTime - aday02.getTimeInMillis()) / 86400000;

				after = "";

				if (py != 0) {
					after += "" + py + res.getQuantityString(R.plurals._year, py);
				}
				if (pm != 0) {
					if (py != 0) {
						after += " ";
					}
					after += "" + pm + res.getQuantityString(R.plurals._month, pm);
				}
				if (d != 0) {
					if (pm != 0) {
						after += " ";
					}
					after += "" + d + res.getQuantityString(R.plurals._day, (int)d);
				}

				if (ago) {
					after += res.getString(R.string.ag_ago);
				} else {
					after += res.getString(R.string.ag_after);
				}
			}

			return after;
		}
	}

	/**
	 * Binds EventItems to rows. The list given to the constructor is the activity's eventItems, so
	 * add and insert calls on this adapter change the same list that addItem checks for
	 * duplicates.
	 */
	public class EventAdapter extends ArrayAdapter<EventItem> {
		private String LOCATION_LABEL = "";

		private Context context;
		private ArrayList<EventItem> items;
		private int layoutResId;
		private Resources res;
		/**
		 * Item currently being bound. It is overwritten on each getView call.
		 */
		private EventItem item;

		public EventAdapter(Context context, int textViewResourceId, ArrayList<EventItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;

			LOCATION_LABEL = getString(R.string.event_location_label);

			res = getResources();
			layoutResId = textViewResourceId;
			this.context = context;
		}

		/**
		 * The ListView passes positions that exclude the header row, so position indexes items
		 * directly. Each display branch below sets the visibility of every view it toggles, so a
		 * recycled row does not keep state from its last item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			EventAdapterViewHolder holder = null;

			// On first inflation the child views are looked up once and cached in a holder stored
			// as the view's tag. Recycled views take the holder back from the tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layoutResId, null);

				holder = new EventAdapterViewHolder();

				holder.title =(TextView) v.findViewById(R.id.title);
				holder.calendarName = (TextView) v.findViewById(R.id.calendar_name);
				holder.location = (TextView) v.findViewById(R.id.location);
				holder.datetime = (TextView) v.findViewById(R.id.datetime);
				holder.dayCountDesc = (TextView) v.findViewById(R.id.daycount_desc);
				holder.today = (TextView) v.findViewById(R.id.today);
				holder.dayCount = (TextView) v.findViewById(R.id.daycount);
				holder.month = (TextView) v.findViewById(R.id.month);
				holder.addDesc = (TextView) v.findViewById(R.id.add_desc);
				holder.colorLabel =(ImageView) v.findViewById(R.id.color_label);
				holder.colorLabelGroup = (RelativeLayout) v.findViewById(R.id.color_label_group);
				holder.legacyColorLabel = (TextView) v.findViewById(R.id.legacy_color_label);

				// On IS01 devices the day-count and today views get a typeface loaded from the app
				// assets, once per inflated row.
				if (fIS01) {
					holder.dayCount.setTypeface(Typeface.createFromAsset(res.getAssets(), "font/DroidSans.ttf"));
					holder.today.setTypeface(Typeface.createFromAsset(res.getAssets(), "font/DroidSans.ttf"));
				}

				v.setTag(holder);
			} else {
				holder = (EventAdapterViewHolder) v.getTag();
			}

			item = items.get(position);
			if (item != null) {
				// タイトル
				if (item.title != null && !item.title.equals("")) {
					holder.title.setText(item.title);
				} else {
					holder.title.setText(getString(R.string.no_title_label));
				}
				holder.title.setTextColor(item.color);
				holder.title.setTextSize(mFontSize1);

				// カレンダ名
				if (fCalendarName && !item.calendarName.equals("")) {
					holder.calendarName.setText("("+item.calendarName+")");
					holder.calendarName.setTextColor(item.color);
					holder.calendarName.setTextSize(mFontSize3);
					holder.calendarName.setVisibility(View.VISIBLE);
				} else {
					holder.calendarName.setVisibility(View.GONE);
				}

				// 日付
				int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;

				if (fWeekDay) {
					flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
				}

				if (!item.fAllDay) {
					flags |= DateUtils.FORMAT_SHOW_TIME;
				}

				if (DateFormat.is24HourFormat(EventListActivity.this)) {
					flags |= DateUtils.FORMAT_24HOUR;
				}

				holder.datetime.setText(DateUtils.formatDateRange(EventListActivity.this,
									item.startTime, item.endTime, flags));
				holder.datetime.setTextSize(mFontSize2);

				if (item.location != null) {
					holder.location.setText(LOCATION_LABEL + item.location);
					holder.location.setVisibility(View.VISIBLE);
					holder.location.setTextSize(mFontSize2);
				} else {
					holder.location.setVisibility(View.GONE);
				}

				// Chooses one of three badge styles: a plain legacy colour bar, a day-count badge
				// or a calendar-date badge. The colour label is tinted with alpha 0xA0 over the
				// event RGB. For example, 0xFF336699 becomes 0xA0336699.
				if (fLegacyLook) {
					holder.colorLabelGroup.setVisibility(View.GONE);
					holder.legacyColorLabel.setVisibility(View.VISIBLE);
					// Forces full alpha on the legacy bar whatever alpha the stored colour has.
					holder.legacyColorLabel.setBackgroundColor((0xFF << 24) | (item.color & 0xFFFFFF));

				} else if (fDayCount) {
					// 日数表示
					holder.colorLabelGroup.setVisibility(View.VISIBLE);
					holder.legacyColorLabel.setVisibility(View.GONE);
					holder.colorLabel.setColorFilter((0xA0 << 24) | (item.color & 0xFFFFFF), PorterDuff.Mode.SRC_ATOP);
					holder.colorLabel.setVisibility(View.VISIBLE);
					holder.month.setVisibility(View.INVISIBLE);

					int dayCount = item.getDayCount();
					String str = "";

					// A negative count is shown as its absolute value with the "ago" text. For
					// example, -3 shows "3" with the plural day word for 3 plus the ago suffix. A
					// count of 0 shows the "today" label in place of digits.
					if (dayCount == 0) {
						// 本日
						str = getString(R.string.event_today);
						holder.today.setText(str);
						holder.today.setTextSize(14);
						holder.addDesc.setVisibility(View.INVISIBLE);
						holder.today.setVisibility(View.VISIBLE);
						holder.dayCount.setVisibility(View.INVISIBLE);
					} else {
						// 本日以外は日数
						if (dayCount < 0) {
							dayCount = -dayCount;
							str = res.getQuantityString(R.plurals.day, dayCount);
							holder.addDesc.setText(str + getString(R.string.ag_ago));
						} else {
							str = res.getQuantityString(R.plurals.day, dayCount);
							holder.addDesc.setText(str + getString(R.string.ag_after));
						}
						holder.addDesc.setTextSize(9);	
						if (fIS01) {
							holder.addDesc.setTextSize(8);
						}

						holder.addDesc.setVisibility(View.VISIBLE);
						holder.today.setVisibility(View.INVISIBLE);
						holder.dayCount.setVisibility(View.VISIBLE);
						// 桁によってフォントサイズを変化させる
						if (dayCount < 10) {
							holder.dayCount.setTextSize(30);
						} else if (dayCount < 100) {
							holder.dayCount.setTextSize(30);
						} else if (dayCount < 1000) {
							holder.dayCount.setTextSize(22);
						} else if (dayCount < 10000) {
							holder.dayCount.setTextSize(18);
						} else {
							holder.dayCount.setTextSize(12);
						}
						holder.dayCount.setText(""+dayCount);
					}
				} else {
					// カレンダー表示
					holder.month.setText(""+item.month);
					if (fIS01) {
						holder.month.setTextSize(10);
					}
					holder.today.setText(""+item.day);
					holder.today.setTextSize(23);
					if (fIS01) {
						holder.today.setTextSize(20);
					}

					holder.addDesc.setTextSize(11);	
					if (fIS01) {
						holder.addDesc.setTextSize(10);
					}
					holder.addDesc.setText(""+item.week);

					// カラー表示
					holder.colorLabelGroup.setVisibility(View.VISIBLE);
					holder.legacyColorLabel.setVisibility(View.GONE);
					holder.colorLabel.setColorFilter((0xA0 << 24) | (item.color & 0xFFFFFF), PorterDuff.Mode.SRC_ATOP);
					holder.colorLabel.setVisibility(View.VISIBLE);

					// 表示状態リセット
					holder.today.setVisibility(View.VISIBLE);
					holder.dayCount.setVisibility(View.INVISIBLE);
					holder.month.setVisibility(View.VISIBLE);
					holder.addDesc.setVisibility(View.VISIBLE);
				}

				// Relative text such as years, months and days from now comes from
				// EventItem.getAfter.
				if (fDayCountDesc) {
					// 日付の経過時間表示
					holder.dayCountDesc.setText(item.getAfter(this.context));
					holder.dayCountDesc.setVisibility(View.VISIBLE);
				} else {
					holder.dayCountDesc.setVisibility(View.GONE);
				}
			}

			return v;
		}
	}

	static class EventAdapterViewHolder {
		TextView title;
		TextView calendarName;
		TextView location;
		TextView datetime;
		TextView dayCountDesc;
		TextView today;
		TextView dayCount;
		TextView month;
		TextView addDesc;
		ImageView colorLabel;
		RelativeLayout colorLabelGroup;
		TextView legacyColorLabel;
	}

	// ----------------------------------------------------------------------

	// 以下、BGタスク
	class ReadEventTask extends AsyncTask<Integer, Integer, Void> {
		/**
		 * Events accepted during one run. They are filled in the background and merged into the
		 * adapter only in onPostExecute on the UI thread.
		 */
		ArrayList<EventItem> ItemBuffer;

		private int directMode = DIRECT_MODE_NEXT;

		/**
		 * Execute argument selecting a read after TLEndTime (NEXT) or before TLStartTime (PREV).
		 */
		public final static int DIRECT_MODE_PREV = -1;
		public final static int DIRECT_MODE_NEXT = 1;

		// UIスレッド
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread after doInBackground's publishProgress(0), so the loading
			// indicators show before the query starts.
			BGTaskWork = true;
			progress(true);
		}
		// BGスレッド
		@Override
		protected Void doInBackground(Integer... settings) {
			// Defaults to NEXT when execute was called without an argument.
			directMode = DIRECT_MODE_NEXT;
			if (settings != null && settings.length >= 1) {
				directMode = settings[0];
			}

			this.publishProgress(0);
			// テンポラリ
			ItemBuffer = new ArrayList<EventItem>();
			// VMヒープ領域開放
			System.gc();

			// 実際はもうちっと見えるとよいのだが
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

			getEvents();

			return null;
		}

		// UIスレッド
		@Override
		protected void onPostExecute(Void result) {
			// NEXT pages are appended in buffer order. PREV pages come sorted newest first and
			// each one is inserted at index 0, so the list stays oldest first. For example, a
			// buffer of [Mar 5, Mar 3, Mar 1] is inserted as Mar 5, then Mar 3 above it, then Mar
			// 1 on top.
			super.onPostExecute(result);

			int i, count;
			count = ItemBuffer.size();
			for (i = 0;i < count;i++) {
				if (directMode == DIRECT_MODE_NEXT) {
					eventAdapter.add(ItemBuffer.get(i));
				} else {
					eventAdapter.insert(ItemBuffer.get(i), 0);
				}
			}
			bAutoUpdate = (count > 0) ? true : false;

			progress(false);

			BGTaskWork = false;
			// Clearing the field is what lets the next read start.
			readEventTask = null;
		}

		/**
		 * The window is 365 days. The long cast matters because 365 * 86400000 = 31,536,000,000
		 * overflows int. On SDK 14 and above only one query is made. Below that, up to three
		 * sources are tried in turn, each only while count is still 0, and readMode pins later
		 * pages to the source that produced rows.
		 */
		private void getEvents() {
			int count = 0, rmode;

			// 1年分の範囲を読み込む
			Long startTime;
			Long endTime;
			if (directMode == DIRECT_MODE_NEXT) {
				startTime = TLEndTime;
				endTime = startTime + ((long)365 * 86400000);
			} else {
				endTime = TLStartTime;
				startTime = endTime - ((long)365 * 86400000);
			}

			Cursor newCur = null;
			String select = "";

			// Uses an explicit projection matching the READ_MODE_FROYO column layout (event_id,
			// calendar_color). The selection stays empty here, so fSelectedOnly is not applied.
			// Any exception leaves the do-while(false), leaving count at 0.
			if (Build.VERSION.SDK_INT >= 14) {
				// はじめに4.0の読み込みを試す
				do {
					try {
						String [] proj = new String[] { "event_id",
														"begin",
														"end",
														"calendar_color",
														"allDay",
														"title",
														"eventLocation",
														"calendar_id"
										};

						/*
						 * ContentUris.appendId() appends the time range (in "milliseconds since the Epoch")
						 * onto the end of the base query URI.
						 */

						Uri.Builder builder;
						String sortOrder;

						builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
						ContentUris.appendId(builder, startTime);
						ContentUris.appendId(builder, endTime);
						if (directMode == DIRECT_MODE_NEXT) {
							sortOrder = "begin ASC, end ASC, title ASC";
						} else {
							sortOrder = "begin DESC, end DESC, title DESC";
						}

						ContentResolver cr = getContentResolver();
						newCur = cr.query(builder.build(), proj, select, null, sortOrder);
						if (newCur != null) {
							rmode = READ_MODE_FROYO;
							count = addItem(newCur, rmode );
							newCur.close();
						}
					} catch (Exception e) {
						break;
					}
				} while(false);
			} else {
				// Below SDK 14 the order is: instances under the older authority, then the raw
				// events table, then the newer authority's instances.
				if (readMode == READ_MODE_UNKNOWN || readMode == READ_MODE_STANDARD) {
					// ２．１・２．２の読み込みを試す
					try {
						Uri.Builder builder;
						String sortOrder;

						builder = Uri.parse("content://calendar/instances/when").buildUpon();
						ContentUris.appendId(builder, startTime);
						ContentUris.appendId(builder, endTime);
						if (confDat.fSelectedOnly) {
							select = "selected=1";
						}
						if (directMode == DIRECT_MODE_NEXT) {
							sortOrder = "begin ASC, end ASC, title ASC";
						} else {
							sortOrder = "begin DESC, end DESC, title DESC";
						}

						ContentResolver cr = getContentResolver();
						newCur = cr.query(builder.build(), null, select, null, sortOrder);
						if (newCur != null) {
							rmode = READ_MODE_STANDARD;
							count = addItem(newCur, rmode );
							if (count > 0) {
								readMode = READ_MODE_STANDARD;
							}
							newCur.close();
						}
					} catch (Exception e) {
					}
				}

				// ドコモ等では、２．１・２．２のコンテントURIにはカレンダーが登録されないため、ダメだった場合旧URIで試す
				// 但し権限関係でエラーが発生した場合も旧URIとなるため、無駄なような気がする
				if (readMode == READ_MODE_UNKNOWN || readMode == READ_MODE_STANDARD2) {
					// 旧URIの読み込みを試す
					if (count == 0) {
						try {
							Uri uri;
							String sortOrder;

							// Overlap test built as text. With startTime 1000 and endTime 2000 it
							// reads "(1000<=dtend AND dtstart<=2000)", so events that started
							// before the window but end inside it are included.
							select = "(" + startTime +"<=dtend AND dtstart<=" + endTime + ")";
							if (confDat.fSelectedOnly) {
								select += " AND selected=1";
							}
							if (directMode == DIRECT_MODE_NEXT) {
								sortOrder = "dtstart ASC, dtend ASC, title ASC";
							} else {
								sortOrder = "dtstart DESC, dtend DESC, title DESC";
							}

							uri = Uri.parse("content://calendar/events") ;

							ContentResolver cr = getContentResolver();
							newCur = cr.query(uri, null, select, null, sortOrder);
							if (newCur != null) {
								rmode = READ_MODE_STANDARD2;
								count = addItem(newCur, rmode);
								if (count > 0) {
									readMode = READ_MODE_STANDARD2;
								}
							}
							newCur.close();
						} catch (Exception e) {
						}
					}
				}

				// 最悪の場合、Froyo以降のを試す
				if (readMode == READ_MODE_UNKNOWN || readMode == READ_MODE_FROYO) {
					if (count == 0) {
						try {
							Uri.Builder builder;
							String sortOrder;

							builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
							ContentUris.appendId(builder, startTime);
							ContentUris.appendId(builder, endTime);
							if (confDat.fSelectedOnly) {
								select = "selected=1";
							}
							if (directMode == DIRECT_MODE_NEXT) {
								sortOrder = "begin ASC, end ASC, title ASC";
							} else {
								sortOrder = "begin DESC, end DESC, title DESC";
							}

							ContentResolver cr = getContentResolver();
							newCur = cr.query(builder.build(), null, select, null, sortOrder);
							if (newCur != null) {
								// Reads this cursor with the READ_MODE_STANDARD column names (_id,
								// color). addItem records STANDARD in readMode per accepted row,
								// and this line then overwrites it with FROYO when any row was
								// added.
								if (addItem(newCur, READ_MODE_STANDARD ) > 0) {
									readMode = READ_MODE_FROYO;
								}
								newCur.close();
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}

		/**
		 * Reads at most 10 rows per page going forward and 5 going back, then stops and leaves the
		 * rest of the cursor unread. It returns the number accepted, or 0 for a null cursor.
		 */
		private int addItem(Cursor c, int rmode) {
			EventItem item;
			int idx_id, idx_begin, idx_end, idx_calendar_id, idx_color, idx_title, idx_allDay, idx_loc;

			if (c != null) {
				// 1回あたりの読み込み件数を制限する
				int count = 0, maxCount = 10;

				if (directMode == DIRECT_MODE_PREV) {
					maxCount = 5;
				}

				// Each read mode maps to different column names for the ID, times and colour. A
				// missing column gives index -1, which is checked only for location and
				// calendar_id.
				if (rmode == READ_MODE_STANDARD) {
					idx_id = c.getColumnIndex("_id");
					idx_begin = c.getColumnIndex("begin");
					idx_end = c.getColumnIndex("end");
					idx_calendar_id = c.getColumnIndex("calendar_id");
					idx_color = c.getColumnIndex("color");
					idx_title = c.getColumnIndex("title");
					idx_allDay = c.getColumnIndex("allDay");
					idx_loc = c.getColumnIndex("eventLocation");
				} else if (rmode == READ_MODE_STANDARD2) {
					idx_id = c.getColumnIndex("_id");
					idx_begin = c.getColumnIndex("dtstart");
					idx_end = c.getColumnIndex("dtend");
					idx_calendar_id = c.getColumnIndex("calendar_id");
					idx_color = c.getColumnIndex("color");
					idx_title = c.getColumnIndex("title");
					idx_allDay = c.getColumnIndex("allDay");
					idx_loc = c.getColumnIndex("eventLocation");
				} else {
					idx_id = c.getColumnIndex("event_id");
					idx_begin = c.getColumnIndex("begin");
					idx_end = c.getColumnIndex("end");
					idx_calendar_id = c.getColumnIndex("calendar_id");
					idx_color = c.getColumnIndex("calendar_color");
					idx_title = c.getColumnIndex("title");
					idx_allDay = c.getColumnIndex("allDay");
					idx_loc = c.getColumnIndex("eventLocation");
				}
				while (c.moveToNext()) {
					int id = c.getInt(idx_id);
					// Skips IDs already in the list or already buffered in this run. This matters
					// because a NEXT window starts exactly at the previous page's latest start.
					if (isExistAgendaID(eventItems, id) || isExistAgendaID(ItemBuffer, id)) {
						continue;
					}
					item = new EventItem();
					item.ID = id;
					item.title = c.getString(idx_title);
					// The provider colour is corrected and given full alpha. A matching configured
					// calendar below replaces it with its default colour.
					item.color = 0xFF000000 | CalendarLib.colorCorrection1(c.getInt(idx_color));
					item.setTime(c.getLong(idx_begin), c.getLong(idx_end), c.getInt(idx_allDay) == 1);
					if (idx_loc >= 0) {
						item.location = c.getString(idx_loc);
					}
					// An empty location is stored as null so the adapter hides the location line.
					if (item.location != null && "".equals(item.location)) {
						item.location = null;
					}
					if (idx_calendar_id >= 0) {
						item.calendar_id = c.getInt(idx_calendar_id);
					}
					// Drops an event when its configured calendar has both its all-day and timed
					// flags at 0. For a calendar marked default, the global event-effect flags are
					// used instead. The loop keeps going after a match that is not skipped, so a
					// later match with the same id would overwrite colour and name.
					if (item.calendar_id != -1) {
						boolean fSkip = false;
						for (CalendarsData cal : confDat.calendars) {
							if (cal.id == item.calendar_id) {
								item.color = cal.defColor;
								item.calendarName = cal.dName;
								if ((!cal.fDefault && cal.fAllDay == 0 && cal.fTimed == 0)
											|| (cal.fDefault && confDat.fEventEffectAllDay == 0 && confDat.fEventEffectTimed == 0)) {
									fSkip = true;
									break;
								}
							}
						}
						// 対象外のものはSKIP
						if (fSkip) {
							continue;
						}
					}

					// IS01 also drops content duplicates that have a different ID, using
					// isExistAgenda against the shown list.
					if (fIS01) {
						// IS01のバグかバグじゃぁないのかわからないが、カレンダごとの表示設定をしてもall読みされるため重複をとる
						if (isExistAgenda(item)) {
							continue;
						}
					}

					// Widens the timeline. TLStartTime falls to the earliest end seen and
					// TLEndTime rises to the latest start seen. For example, pages with starts at
					// +2d and +5d move TLEndTime to +5d for the next NEXT read.
					if (TLStartTime > item.endTime) {
						TLStartTime = item.endTime;
					}

					if (TLEndTime < item.startTime) {
						TLEndTime = item.startTime;
					}

					ItemBuffer.add(item);

					count++;
					// Records which column layout produced data, so below SDK 14 later pages query
					// only that source.
					readMode = rmode;

					if (count >= maxCount) {
						break;
					}
				}
				return count;
			}
			return 0;
		}
	}
}
