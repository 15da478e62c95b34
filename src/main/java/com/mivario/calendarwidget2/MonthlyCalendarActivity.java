/*
 * Shows a scrolling grid of monthly calendar images, each rendered to a bitmap in code, with a
 * tappable placeholder tile at each end for loading earlier or later months. onCreate reads the
 * widget id and size, picks the column count and batch sizes from the screen width, then calls
 * refresh. refresh resets the list to the two placeholders and starts a BGTask, which builds
 * MonthItems off the UI thread. Building a MonthItem renders its bitmap through getCalendarImg,
 * which reads the shared confDat. onPostExecute then inserts the new items between the
 * placeholders, and a non-null backgroundTask keeps a second load from starting.
 */
package com.mivario.calendarwidget2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as its own grid click listener; once refresh has run, monthItems always has a bitmap-less
 * placeholder at index 0 and at the last index.
 */
public class MonthlyCalendarActivity extends Activity implements AdapterView.OnItemClickListener {
	GridView monthsGridView = null;
	/**
	 * Real months sit between the two placeholders in ascending offsetMonth order; the adapter
	 * shows this same list.
	 */
	ArrayList<MonthItem> monthItems;			// 表示用アイテムリスト
	MonthsAdapter monthsAdapter;				// 月アダプタ
	private Typeface fontDroidSansBold;
	private Typeface fontDroidSerifBoldItalic;
	/**
	 * Every pixel size in getCalendarImg is a dp value multiplied by this factor.
	 */
	private static float density;
	private int thisYear;						// 当該年
	private int appWidgetID;					// ウィジェットID
	private String widgetSize = null;			// サイズ
	/**
	 * Read by the adapter so placeholders show the loading text while a task runs.
	 */
	boolean fBusy = false;						// ビジィ中フラグ
	/**
	 * Set after an OutOfMemoryError; it blocks further loads and makes placeholders show "Over".
	 */
	boolean fNoMore = false;
	private int startReadCount;					// 最初に読み込む月数
	private int readCount;						// 追加読み込み時の月数
	/**
	 * Non-null while a load runs; refresh and onItemClick only start a task when this is null.
	 */
	BGTask backgroundTask = null;
	/**
	 * Shared settings; each MonthItem(int) constructor overwrites its offsetMonth before
	 * rendering.
	 */
	ConfigureData confDat = null;
	private AdView adView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);
		// A result of 1 or more uses the layout without an ad; otherwise a banner is added to
		// linearLayout when that view exists.
		if (MenuActivity.isPaymentChk(this) >= 1) {
			setContentView(R.layout.monthly_calendar_activity_full);
		} else {
			setContentView(R.layout.monthly_calendar_activity_free);
			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout);
			if (layout != null) {
				adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
				layout.addView(adView);
				AdRequest request = new AdRequest();
				adView.loadAd(request);
			}
		}

		appWidgetID = 0;
		widgetSize = null;
		Intent intent = this.getIntent();
		String intentUri = intent.getDataString();
		if (intentUri != null) {
			// The limit of 2 gives at most two pieces: "WidgetId=5&size=2x2" becomes "WidgetId=5"
			// and "size=2x2"; anything after a second '&' stays in the size value.
			String [] query = intentUri.split("&", 2);
			if (query.length > 0) {
				int idx;
				for (int i = 0; i < query.length; i++) {
					idx = query[i].indexOf("=");
					if (idx >= 0) {
						if (query[i].substring(0, idx).equals("WidgetId")) {
							// A value that is not an integer makes parseInt throw
							// NumberFormatException.
							appWidgetID = Integer.parseInt(query[i].substring(idx + 1));					
						} else if (query[i].substring(0, idx).equals("size")) {
							widgetSize = query[i].substring(idx + 1);
						}
					}
				}
			}
		}
		// Extras are read only when the data string gave no nonzero id, and their size then
		// replaces any size parsed above.
		if (appWidgetID == 0) {
			appWidgetID = intent.getIntExtra("WidgetId", 0);
			widgetSize = intent.getStringExtra("size");
		}
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int nScrWidth = disp.getWidth();

		density = WidgetProvider.getDensity();
		// Width of one tile, matching the 136 dp bitmap drawn by getCalendarImg.
		final int nWidth = (int)(136 * density);

		startReadCount = 6;
		readCount = 6;
		// Example: 800 px wide at density 1.5 gives tiles of 204 px and (800-20)/204 = 3 columns,
		// so 7 months load first and 6 per later batch.
		int nColumns =  (nScrWidth -20) / nWidth;
		if (nColumns <= 2) {
			startReadCount = 6;
			readCount = 6;
		} else if (nColumns == 3) {
			startReadCount = 7;
			readCount = 6;
		} else if (nColumns >= 4) {
			startReadCount = 6;
			readCount = 4;
			nColumns = 4;
		}

		Calendar cal = Calendar.getInstance();
		// The adapter shades tiles by whether their year is an even or odd distance from this
		// year.
		thisYear = cal.get(Calendar.YEAR);
		monthItems = new ArrayList<MonthItem>();
		monthsAdapter = new MonthsAdapter(this, R.layout.monthly_calendar_item, monthItems);
		monthsGridView = (GridView)findViewById(R.id.gv_calendars);
		monthsGridView.setAdapter(monthsAdapter);
		monthsGridView.setNumColumns(nColumns);
		monthsGridView.setSelection(0);
		monthsGridView.setOnItemClickListener(this);
		refresh();
	}

	/**
	 * Does nothing while a task runs; otherwise rebuilds the list from the start offset stored in
	 * preferences, using fresh fonts and settings.
	 */
	void refresh() {

		if (backgroundTask == null) {
			// Two bitmap-less items become the earlier and later placeholders at the ends of the
			// grid.
			monthItems.clear();
			monthItems.add(new MonthItem());
			monthItems.add(new MonthItem());

			String prefName = new StringBuilder(getPackageName())
			  .append(".MonthlyCalendar").toString();
			SharedPreferences sp = getSharedPreferences(prefName, MODE_PRIVATE);
			// Settings are reread on each refresh, so changes saved by the settings screen take
			// effect.
			confDat = new ConfigureData(sp);

			// Either the bundled font files or the system bold and serif bold-italic typefaces are
			// used.
			if (confDat.fBuiltinFont) {
				fontDroidSansBold = Typeface.createFromAsset(getAssets(), "font/DroidSans-Bold.ttf");
				fontDroidSerifBoldItalic = Typeface.createFromAsset(getAssets(), "font/DroidSerif-BoldItalic.ttf");
			} else {
				fontDroidSansBold = Typeface.DEFAULT_BOLD;
				fontDroidSerifBoldItalic = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
			}
			backgroundTask = new BGTask();
			// The arguments are the mode and the month count, read as params[0] and params[1] in
			// doInBackground.
			backgroundTask.execute(BGTask.MODE_START, startReadCount);
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		// Only RESULT_OK triggers a rebuild; requestCode is not checked.
		switch (resultCode) {
		case RESULT_OK:
			refresh();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		MenuItem settingItem = menu.findItem(R.id.setting);
		settingItem.setTitle(getString(R.string.option_monthly_calendars_settings));
		// Removes the widget entry, so the menu shows only the calendar settings item.
		menu.removeItem(R.id.widget_setting);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.setting:
			intent = new Intent(this, MonthlyCalendarPreference.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.widget_setting:
			// Only the sizes "2x1", "2x2" and "3x3" map to a settings screen; any other value
			// leaves intent null and nothing starts.
			if (widgetSize.equals("2x1")) {
				intent = new Intent(this, WidgetPreference.class);
			} else if (widgetSize.equals("2x2")) {
				intent = new Intent(this, WidgetPreference2x2.class);
			} else if (widgetSize.equals("3x3")) {
				intent = new Intent(this, WidgetPreference3x3.class);
			}
			if (intent != null) {
				intent.putExtra("WidgetId", appWidgetID);
				intent.putExtra("size", widgetSize);
				startActivity(intent);
				finish();
			}
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	// カレンダービットマップ作成
	public Bitmap getCalendarImg(Context context, ConfigureData confDat) {
		// Draws the month at confDat.offsetMonth into a 136x136 dp bitmap in this order: event
		// backgrounds and marks, today highlight, day digits, week numbers, then the month name,
		// separator line and year.
		int nWidth =  (int)(136 * density);
		int nHeight = (int)(136 * density);
		// ARGB_4444 uses 2 bytes per pixel, so at density 2 the 272x272 bitmap takes 147,968
		// bytes.
		Bitmap bitMap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitMap);
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		Paint calPaint = new Paint();
		calPaint.setAntiAlias(true);
		calPaint.setShadowLayer(1, 1, 1, Color.BLACK);
		calPaint.setAlpha(255);
		calPaint.setTypeface(fontDroidSansBold);
		calPaint.setTextSize(13 * density);
		// ascent is negative, so subtracting nFontYPadding from a cell's top puts the digit
		// baseline inside the cell; above density 1 it sits one pixel lower.
		final int nFontYAdjust = (density > 1 ? -1 : 0);
		final int nFontYPadding = calPaint.getFontMetricsInt().ascent + nFontYAdjust;

		// Only the month at offset 0 gets a rounded grey frame.
		if (confDat.offsetMonth == 0) {
			// 当月だけ枠で囲う
			paint.setColor(0xFF999999); // 枠
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			RectF r0 = new RectF(1 * density, 1 * density, 135 * density, 135 * density);
			canvas.drawRoundRect(r0, 2 * density, 2 * density, paint);
		}
		int i;
		int x, y;
		// 日付データ
		int dayData[] = new int[6 * 7];
		// Each array has 42 slots, 6 rows of 7 columns, and slot j is column j % 7, row j / 7.
		int fontColor[] = new int[6 * 7];
		int fontShadow[] = new int[6 * 7];
		// Row 0 marks cells already boxed by a type 2 or 3 event, row 1 cells already underlined
		// by type 4, so the first event to reach a cell wins.
		int eventFlag[][] = new int[2][6 * 7];
		// 週番号データ
		int weekNumData[] = new int[6];
		// タイトル用の年月表示作成
		Locale loc = confDat.getLocale();
		// カレンダー表示用に日付を埋める
		String[] strNumber = WidgetProvider.getDigit(loc);
		// The day number goes in the low 8 bits of each slot, with flags such as F_TODAY and
		// F_OTHER_M above them; 0 means an empty cell.
		long startTime = CalendarLib.parseDay(dayData, weekNumData, confDat.offsetMonth,
									confDat.startWeek, confDat.weekNumber, confDat.fFillSpace, confDat.fEarlyDisplay);
		// 42 days is 3,628,800,000 ms, more than an int can hold, so the long literal 24L is
		// needed.
		long endTime = startTime + (24L * 3600 * 1000 * 6 * 7);

		ArrayList<EventData> eventData = new ArrayList<EventData>();
		// Included events are always read; calendar events are added only when fShowCalendarEvent
		// is set.
		CalendarLib.parseIncEvents(confDat.getIncludeEventResID(), eventData, startTime, endTime, context);
		if (confDat.fShowCalendarEvent) {
			CalendarLib.parseEvents(confDat, eventData, startTime, endTime, context);
		}
		paint.setTypeface(fontDroidSansBold);
		paint.setTextSize(14 * density);
		final int nYPadding = paint.getFontMetricsInt().ascent;
		paint.setShadowLayer(density, density, density, Color.BLACK);

		int nPaddingLeft = (int)(4 * density);
		int nPaddingTop = (int)(28 * density);
		int nCellWidth = (int)(18 * density);
		int nCellHeight = (int)(17 * density);
		// With week numbers the grid moves right to leave a column: 15 + 7 * 17 = 134 dp, against
		// 4 + 7 * 18 = 130 dp without.
		if (confDat.weekNumber != 0) {
			nPaddingLeft = (int)(15 * density);
			nCellWidth = (int)(17 * density);
		}
		int weekDay;
		int day;
		int w;
		weekDay = confDat.startWeek;
		i = 0;
		Arrays.fill(fontColor, 0);
		Arrays.fill(fontShadow, 0);
		Arrays.fill(eventFlag[0], 0);
		Arrays.fill(eventFlag[1], 0);
		// Type 1 recolours the day digits, types 2 and 3 draw an outlined or filled box, type 4 a
		// bar along the bottom; all of these are drawn before the digits so the digits sit on top.
		for (EventData e : eventData) {
			if (e.type == 1) {
				for (int j = e.startDay; j <= e.endDay; j++) {
					// startDay and endDay are cell indexes; parts of an event outside the 42 cells
					// are skipped.
					if ((j < 0) || (j >= (6 * 7))) continue;
					if (dayData[j] > 0) {
						// The first event to colour a day keeps its colour and shadow.
						if (fontColor[j] == 0) {
							fontColor[j] = e.color;
							fontShadow[j] = e.shadow;
						}
					}
				}
			} else if ((e.type == 2) || (e.type == 3)) {
				paint.setColor(e.color);
				paint.setShadowLayer(0, 0, 0, 0x00000000);
				if (e.type == 2) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(2 * density);
				} else {
					paint.setStyle(Paint.Style.FILL);
				}
				for (int j = e.startDay; j <= e.endDay; j++) {
					if ((j < 0) || (j >= (6 * 7))) continue;
					if (dayData[j] > 0) {
						if (eventFlag[0][j] == 0) {
							eventFlag[0][j]++;
							x = j % 7;
							y = j / 7;
							float px0 = (x * nCellWidth) + nPaddingLeft;
							float py0 = (y * nCellHeight) + nPaddingTop;
							RectF r0 = new RectF(1 + px0, 1 + py0,
												 nCellWidth + px0 - 1, nCellHeight + py0 - 1);
							canvas.drawRoundRect(r0, 2 * density, 2 * density, paint);
						}
					}
				}
			} else if (e.type == 4) {
				paint.setColor(e.color);
				paint.setShadowLayer(0, 0, 0, 0x00000000);
				paint.setStyle(Paint.Style.FILL);
				for (int j = e.startDay; j <= e.endDay; j++) {
					if ((j < 0) || (j >= (6 * 7))) continue;
					if (dayData[j] > 0) {
						if (eventFlag[1][j] == 0) {
							eventFlag[1][j]++;
							x = j % 7;
							y = j / 7;
							float px0 = (x * nCellWidth) + nPaddingLeft;
							float py0 = (y * nCellHeight) + nPaddingTop;
							// The bar is a 2 dp strip that ends 1 dp above the bottom of the cell.
							RectF r0 = new RectF(px0, nCellHeight + py0 - 3 * density,
												 nCellWidth + px0,  nCellHeight + py0 - density);
							canvas.drawRect(r0, paint);
						}
					}
				}
			}
		}
		int dtDay;
		boolean fOtherMonth;
		for (y=0; y<6; y++) {
			float px, py;
			py = (y * nCellHeight) + nPaddingTop;
			// i and weekDay advance on every cell, even skipped ones, because continue still runs
			// the loop update; weekDay wraps modulo 7 from startWeek and indexes cr_week.
			for (x=0; x<7; x++, i++, weekDay = (weekDay + 1) % 7) {
				px = (x * nCellWidth) + nPaddingLeft;
				// Masking with 255 strips the flag bits and leaves the day number.
				day = dayData[i] & 255;
				if (day == 0) {
					continue;
				}
				// Today's filled background is drawn before the digit so the number stays visible.
				if ((dayData[i] & CalendarLib.F_TODAY) != 0) {
					paint.setColor(confDat.cr_today);
					paint.setShadowLayer(0, 0, 0, 0x00000000);
					paint.setStyle(Paint.Style.FILL);
					RectF r = new RectF(px, py, nCellWidth + px + density, nCellHeight + py);
					canvas.drawRoundRect(r, 2 * density, 2 * density, paint);
				}
				if ((dayData[i] & CalendarLib.F_OTHER_M) != 0) {
					fOtherMonth = true;
				} else {
					fOtherMonth = false;
				}
				int shadow = 0;
				int strColor = confDat.cr_week[weekDay];
				shadow = confDat.cr_week_shadow[weekDay];
				if (fontColor[i] != 0) {
					strColor = fontColor[i];
				}
				if (fontShadow[i] != 0) {
					shadow = fontShadow[i];
				}
				// Digits are drawn only for days of the shown month.
				if (!fOtherMonth) {
					if (shadow != 0) {
						calPaint.setShadowLayer(density, density, density, shadow);
					} else {
						calPaint.setShadowLayer(0, 0, 0, 0x00000000);
					}
					calPaint.setColor(strColor);
					// Two-digit days are drawn one glyph at a time from strNumber: 25 draws
					// strNumber[2] at +2 dp and strNumber[5] at +9 dp, while single digits sit at
					// +6 dp.
					if (day >= 10) {
						dtDay = day / 10;
						canvas.drawText(strNumber[dtDay], px + 2 * density, py - nFontYPadding, calPaint);
						dtDay = day % 10;
						canvas.drawText(strNumber[dtDay], px + 9 * density, py - nFontYPadding, calPaint);
					} else {
						canvas.drawText(strNumber[day], px + 6 * density, py - nFontYPadding, calPaint);
					}
				}
			}
		}
		// 週番号を表示する
		if (confDat.weekNumber != 0) {
			paint.setTextSize(11 * density);
			paint.setTypeface(fontDroidSansBold);
			final int nYPadding0 = paint.getFontMetricsInt().ascent;
			paint.setShadowLayer(0, 0, 0, 0x00000000);
			paint.setStyle(Paint.Style.FILL);
			// 枠を大き目に取る
			nPaddingTop += (int)(2 * density);
			nPaddingLeft = (int)(1 * density);
			nCellWidth = (int)(14 * density);
			// 表示座標作成
			String str;
			for (y=0; y<6; y++) {
				// 週単位の最初にデータがなければ表示しない。ただし、4週以下は除く
				if ((y >= 4) && ((dayData[y * 7] & 255) == 0)) {
					break;
				}
				float px, py, baseY;
				int centX;
				px = nPaddingLeft;
				baseY = py = y * nCellHeight + nPaddingTop;
				paint.setColor(confDat.cr_weeknum_shadow);
				RectF r0 = new RectF(px, py + 1 * density, px + 14 * density, py + 13 * density);
				canvas.drawRoundRect(r0, 2 * density, 2 * density, paint);
				py = (baseY - nYPadding0) + density;
				paint.setColor(confDat.cr_weeknum);
				w = weekNumData[y];
				// Centres the number in a 14 dp cell: centX = (14 dp minus the width of "00" or
				// "0") / 2.
				if (w > 9) {
					centX = (int)((nCellWidth - paint.measureText("00")) / 2);
				} else {
					centX = (int)((nCellWidth - paint.measureText("0")) / 2);
				}
				str = "" + w;
				canvas.drawText(str, px + centX, py, paint);
			}
		}
		// 年月表示
		Calendar cal = Calendar.getInstance();
		// The title month is counted from today's date, so Jan 31 plus 1 month still gives
		// February.
		cal.add(Calendar.MONTH, confDat.offsetMonth);
		SimpleDateFormat sdf;
		if (loc != null) {
			sdf = new SimpleDateFormat("MMMM", loc);
		} else {
			sdf = new SimpleDateFormat("MMMM");
		}

		int px = (int)(5 * density);
		int py = (int)(20 * density);
		paint.setColor(confDat.cr_line);
		paint.setShadowLayer(1 * density, 1 * density, 1 * density, confDat.cr_line_shadow);
		paint.setStyle(Paint.Style.FILL);
		// A 126 dp by 1 dp separator line at 20 dp, under the month-name baseline.
		canvas.drawRect(px, py, px + 126 * density, py + density, paint);
		paint.setShadowLayer(1 * density, 1 * density, 1 * density, Color.BLACK);

		paint.setTypeface(fontDroidSerifBoldItalic);
		float textX = px + 3 * density;
		String temp = sdf.format(cal.getTime());
		paint.setTextSize(17 * density);
		paint.setColor(confDat.cr_yearmonth);
		paint.setShadowLayer(1 * density, 1 * density, 1 * density, confDat.cr_yearmonth_shadow);
		canvas.drawText(temp, textX, py, paint);

		// 年の表示
		temp = "" + cal.get(Calendar.YEAR);
		paint.setTextSize(18 * density);
		paint.setColor(confDat.cr_yearmonth);
		paint.setShadowLayer(1 * density, 1 * density, 1 * density, confDat.cr_yearmonth_shadow);
		// Right-aligns the year to the end of the separator line, with its baseline at 134 dp.
		textX = px + 126 * density - paint.measureText(temp);
		float textY = py + 114 * density;
		canvas.drawText(temp, textX, textY, paint);
		return bitMap;
	}

	/**
	 * Sets the busy flag and the title spinner, and redraws the grid so the placeholders refresh
	 * their text.
	 */
	private void progress(boolean sw) {
		fBusy = sw;
		setProgressBarIndeterminateVisibility(fBusy);
		monthsGridView.invalidateViews();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Interior positions are real months; the calendar opens at day 1 of the tapped month.
		if ((position >= 1) && (position < (monthItems.size()-1))) {
			MonthItem item = monthItems.get(position);
			if (item != null) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, item.offsetMonth);
				CalendarLib.startCalendar(this, cal.getTimeInMillis());
			}
		} else {
			// 先頭なら過去の月、末尾なら先の月を取得する
			if (position == 0) { 
				if ((backgroundTask == null) && !fNoMore) {
					backgroundTask = new BGTask();
					backgroundTask.execute(BGTask.MODE_PREV, readCount);
				}
			} else if (position >= (monthItems.size()-1)) {
				if ((backgroundTask == null) && !fNoMore) {
					backgroundTask = new BGTask();
					backgroundTask.execute(BGTask.MODE_NEXT, readCount);
				}
			}
		}
	}

	/**
	 * doInBackground builds MonthItems, and with them their bitmaps, into itemBuffer;
	 * onPostExecute adds them to the list on the UI thread.
	 */
	class BGTask extends AsyncTask<Integer, Integer, Void> {
		private int count;
		private int mode;
		private ArrayList<MonthItem> itemBuffer = null;
		public static final int MODE_START = 0;
		public static final int MODE_PREV = -1;
		public static final int MODE_NEXT = 1;

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The progress value is ignored; any update just switches on the busy display.
			progress(true);
		}

		@Override
		protected Void doInBackground(Integer... params) {

			// Without parameters the task loads 6 months in MODE_START.
			mode = MODE_START;
			count = 6;
			itemBuffer = new ArrayList<MonthItem>(); 
			if (params != null) {
				if (params.length >= 1)
					mode = params[0];
				if (params.length >= 2)
					count = params[1];
			}
			// Triggers onProgressUpdate on the UI thread, so the spinner and loading text appear
			// before the bitmaps are rendered.
			publishProgress(0);
			System.gc();
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
			getMonths();
			return null;
		}

		// 月取得
		ArrayList<MonthItem> getMonths() {
			// MODE_START counts upward from confDat.offsetMonth, so offset 0 and count 6 give
			// offsets 0 to 5.
			int i;
			MonthItem item;
			try {
				if (mode == MODE_START) {
					int offset = confDat.offsetMonth;
					for (i=0; i<count; i++) {
						item = new MonthItem(offset);
						itemBuffer.add(item);
						offset++;
					}
				} else if (mode == MODE_NEXT) {
					// 先頭は表示用のアイテムなので、２番目のアイテムからオフセットを取得する
					int offset = monthItems.get(1).offsetMonth;
					// 末尾は表示用のアイテムなので、後ろから２番目のアイテムからオフセットを取得する
					offset = monthItems.get(monthItems.size()-2).offsetMonth;
					offset++;
					for (i=0; i<count; i++) {
						item = new MonthItem(offset);
						itemBuffer.add(item);
						offset++;
					}
				} else if (mode == MODE_PREV) {
					// 先頭は表示用のアイテムなので、２番目のアイテムからオフセットを取得する
					int offset = monthItems.get(1).offsetMonth;
					offset--;
					for (i=0; i<count; i++) {
						item = new MonthItem(offset);
						itemBuffer.add(item);
						offset--;
					}
				} else {
					try {
						Thread.sleep(1000 * count);
					} catch (InterruptedException e) {}
				}
			} catch (OutOfMemoryError e) {
				// これ以上読めないようにする
				fNoMore = true;
				itemBuffer.clear();
				e.printStackTrace();
			}
			return itemBuffer;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// 読み込んだアイテムを追加する
			if ((itemBuffer != null) && (itemBuffer.size() > 0)) {
				// 後に読み込んだアイテムを追加
				if (mode != MODE_PREV) {
					for (MonthItem item : itemBuffer) { 
						monthsAdapter.insert(item, monthItems.size()-1);
					}
				} else {
				// 先に読み込んだアイテムを追加
					for (MonthItem item : itemBuffer) {
						// Inserting the descending buffer at index 1 reverses it: -1, then -2 in
						// front of it, giving -6 to -1.
						monthsAdapter.insert(item, 1);
					}
				}
			}
			progress(false);
			// Cleared last, so a new load can only start once this batch has been added.
			backgroundTask = null;
		}
	}

	// 月ごとのクラス
	public class MonthItem {
		/**
		 * Items built with no offset have no bitmap and act as the placeholders.
		 */
		Calendar monthTime;			// Calendarクラスへのインスタンス
		private Bitmap bmp;
		int year;
		int offsetMonth;

		public MonthItem() {
			bmp = null;
			monthTime = Calendar.getInstance();
			year = monthTime.get(Calendar.YEAR);
			offsetMonth = 0;
		}

		public MonthItem(int offsetMonth) {
			this.offsetMonth = offsetMonth;
			monthTime = Calendar.getInstance();
			monthTime.add(Calendar.MONTH, offsetMonth);
			year = monthTime.get(Calendar.YEAR);
			// Must come before getCalendarImg, which renders whatever month confDat.offsetMonth
			// holds.
			confDat.offsetMonth = offsetMonth;
			bmp = getCalendarImg(MonthlyCalendarActivity.this, confDat);
		}
	}

	// 月ごとのアダプター
	public class MonthsAdapter extends ArrayAdapter<MonthItem> {
		private ArrayList<MonthItem> items;
		private int layoutResourceID;

		public MonthsAdapter(Context context, int layoutResourceID, ArrayList<MonthItem> items) {
			super(context, layoutResourceID, items);
			// Holds the same list as monthItems, so changes made through the activity show up
			// here.
			this.items = items;
			this.layoutResourceID = layoutResourceID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MonthsAdapterViewHolder holder = null;
			View row = convertView;

			// New rows cache their child views in a holder stored as the tag; recycled rows reuse
			// it.
			if(row == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutResourceID, null);
				holder = new MonthsAdapterViewHolder();
				holder.root = (RelativeLayout)row.findViewById(R.id.root);
				holder.text1 = (TextView)row.findViewById(R.id.text1);
				holder.progress = row.findViewById(R.id.progress);
				holder.calendar = (ImageView)row.findViewById(R.id.calendar);
				row.setTag(holder);
			} else {
				holder = (MonthsAdapterViewHolder)row.getTag();
			}
			MonthItem item = null;
			if (position < items.size()) {
				item = items.get(position);
			}
			if (item != null) {
				// A bitmap marks a real month; null marks a placeholder.
				if (item.bmp != null) {
					holder.progress.setVisibility(View.GONE);
					holder.text1.setText("");
					holder.calendar.setImageBitmap(item.bmp);
					// The current month gets the lightest shade; other years alternate, and
					// yearDiff & 1 works for negatives too: -1 & 1 = 1.
					if (item.offsetMonth == 0) {
						holder.root.setBackgroundColor(0x80D0D0D0); // 背景
					} else {
						int yearDiff = item.year - thisYear;
						if ((yearDiff & 1) == 0) {
							holder.root.setBackgroundColor(0x80808080); // 背景
						} else {
							holder.root.setBackgroundColor(0x80404040); // 背景
						}
					}
				} else {
					// Clears the background and image so a recycled row does not keep an old
					// month.
					holder.root.setBackgroundColor(0x00000000);
					holder.calendar.setImageBitmap(null);
					if (fBusy) {
						holder.progress.setVisibility(View.VISIBLE);
						holder.text1.setText(getString(R.string.monthly_now_loading));
					} else {
						holder.progress.setVisibility(View.GONE);
						if (fNoMore) {
							holder.text1.setText("Over");
						} else {
							// The first placeholder offers earlier months and the last one later
							// months.
							if (position == 0) {
								holder.text1.setText(getString(R.string.monthly_read_prev));
							} else {
								holder.text1.setText(getString(R.string.monthly_read_next));
							}
						}
					}
				}
			}
			return row;
		}
	}

	// 月ごとのビューホルダ
	static class MonthsAdapterViewHolder {
		/**
		 * These child views are looked up once per inflated row, then read back through the row's
		 * tag.
		 */
		RelativeLayout root;
		TextView text1;
		ImageView calendar;
		View progress;
	}
}
