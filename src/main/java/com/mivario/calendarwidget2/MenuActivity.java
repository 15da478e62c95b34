/*
 * Shows a list menu for one home-screen calendar widget, or for the app when no widget is given,
 * and runs the action of the tapped row. onCreate reads the widget id and size from the launching
 * intent and adds a version footer. It then builds the rows as TabMenuItem objects, adding the
 * widget rows only when they can apply, and binds them through TabMenuAdapter. onListItemClick
 * maps a row back to its function string and either starts another activity, sends a redraw
 * broadcast or resets every placed widget's settings. Most actions finish the menu, so it does not
 * stay behind the screen it opened.
 */
package com.mivario.calendarwidget2;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuActivity extends ListActivity {

    /**
     * Function keys stored in each TabMenuItem and compared with equals in onListItemClick; the
     * three values below are package names as well, passed unchanged to launchApplication.
     */
    static public final String WIDGET_REFRESH = "WIDGET_REFRESH";
    static public final String WIDGET_SETTING = "WIDGET_SETTING";
    static public final String LAUNCH_CALENDAR_APP = "LAUNCH_CALENDAR_APP";
	static public final String LAUNCH_CALENDAR_PAD = "jp.ne.gate.calpad";
	static public final String LAUNCH_CALENDAR_PADPRO = "jp.ne.gate.calpadpro";
	static public final String LAUNCH_JORTE = "jp.co.johospace.jorte";
    static public final String MONTHLY_CALENDAR = "MONTHLY_CALENDAR";
    static public final String EVENT_LIST = "EVENTS_LIST";
    static public final String LAUNCH_APP = "LAUNCH_APP";
    static public final String SHOW_ABOUT = "SHOW_ABOUT";
    static public final String ALL_WIDGET_SETTING_CLEAR = "ALL_WIDGET_SETTING_CLEAR";

	/**
	 * Id of the widget that opened the menu; INVALID_APPWIDGET_ID means no widget was given and
	 * the widget settings row is left out.
	 */
	private int appWidgetID = 0;
    private ArrayList<TabMenuItem> menuItems;
    private ListView menuList;

    /**
     * Widget size such as "2x2", used to pick the preference screen; null when the intent carried
     * none.
     */
    private String widgetSize = null;

	public static final boolean AD_TEST = false; 
	public static final boolean AD_SHOW = true; 
	public static final String AD_UNIT_ID = "a14d14008fb40c2";
	private static final String PAY_APP_PACKAGE_NAME = "com.mivario.calendarwidget2";

	/**
	 * Check if this is full version (pay application). Return true if it is pay app
	 */
	public static boolean _isPaymentApp(Context context){
		String pkgname = context.getPackageName();
		// Same test isPaymentChk makes first, but without looking at other installed packages.
		return PAY_APP_PACKAGE_NAME.equals(pkgname);
		
	}
	/**
	 * Check payment version status
	 * return 1 : payment application
	 * return 2 : free application found pay application
	 * return 0 : free application
	 */
	public static int isPaymentChk(Context context){
		String pkgname = context.getPackageName();
		if(PAY_APP_PACKAGE_NAME.equals(pkgname)){
			return 1;
		}
		
		// Reached only in a package other than the full one: the other package is looked up with
		// its activities and receivers so their counts can be checked.
		PackageManager pm = context.getPackageManager();
		try {
		    PackageInfo info = pm.getPackageInfo("com.mivario.calendarwidgetd", PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
		    if(info != null){
		    	// Counts as the full version 1 only if version code is at least 7, the version
		    	// name starts with "1." and there are exactly 3 receivers and 12 activities.
		    	if(info.versionCode >= 7 && (info.versionName.substring(0, 2)).equals("1.") && info.receivers != null && info.receivers.length == 3 && info.activities != null && info.activities.length == 12){
		    		return 2;
		    	}
		    }
		} catch (NameNotFoundException e) {
		}
		return 0;
	}
	
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.menu_activity);

        // Reset before parsing so a missing or partial intent leaves the "no widget" state.
        appWidgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
        widgetSize = null;

        // インテントから情報を取得する
        Intent intent = getIntent();
        // The data string holds key=value pairs split on '&'; e.g. "WidgetId=5&size=2x2" gives
        // appWidgetID 5 and widgetSize "2x2".
        String data = intent.getDataString();
        if ( data != null ) {
            // Limit 2 keeps at most two pairs, so in "WidgetId=5&size=2x2&x=1" the size value
            // becomes "2x2&x=1".
            String[] paramarray = data.split("&", 2);
            if ( paramarray.length > 0 ){
            	for ( int n = 0 ; n < paramarray.length ; n++ ) {
                    int pos = paramarray[n].indexOf("=");
                    if ( pos >= 0 ) {
                        String key = paramarray[n].substring(0, pos);
                        if ( key.equals("WidgetId") == true ) {
                        	appWidgetID = Integer.parseInt(paramarray[n].substring(pos + 1));
                        }else if( key.equals("size") == true ){
                        	widgetSize = paramarray[n].substring(pos + 1);
                        }
                    }
                }
            }
        }
        // Extras are read only when the data string gave no widget id, and then widgetSize is
        // overwritten too, even if the data had set it.
        if( appWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID){
            appWidgetID = intent.getIntExtra("WidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            widgetSize = intent.getStringExtra("size");
        }

        menuList = this.getListView();

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it is attached as a list footer, not into a layout.
        View v = vi.inflate(R.layout.about_row, null);

        String ver = "Version " + getVerName(this);
        // Free with the full version 1 installed gets a two-line label.
        if(MenuActivity.isPaymentChk(this) == 1) ver += " - Full";
        else if(MenuActivity.isPaymentChk(this) == 2) ver += " - FREE\nwith ver.1 (Full)";
        else ver += " - FREE";
        
        ImageView iv = (ImageView) v.findViewById(R.id.icon);
        if(MenuActivity.isPaymentChk(this) == 1){ 
        	iv.setImageResource(R.drawable.icon_full);
        }
        else {
        	iv.setImageResource(R.drawable.icon_free);
        }
        // Both the full app (1) and a free app alongside the full version 1 (2) hide the donation
        // label and link.
        if(MenuActivity.isPaymentChk(this) >= 1){
        	v.findViewById(R.id.donate_label).setVisibility(View.GONE);
        	v.findViewById(R.id.donate_link).setVisibility(View.GONE);
        }
        ((TextView)v.findViewById(R.id.version)).setText(ver);
        // Added before setListAdapter because ListView on older platform versions accepts footers
        // only before the adapter is set.
        menuList.addFooterView(v);

        menuItems = new ArrayList<TabMenuItem>();
        
        // 月間カレンダーの表示
        TabMenuItem item = (new TabMenuItem(getString(R.string.monthly_calendar), MONTHLY_CALENDAR, R.drawable.menu_month));
        menuItems.add(item);

        // 予定リストの表示
    	item = (new TabMenuItem(getString(R.string.event_list), EVENT_LIST, R.drawable.menu_agenda));
        menuItems.add(item);

        // Widget の設定
        if (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID && widgetSize != null) {
        	item = (new TabMenuItem(getString(R.string.widget_settings), WIDGET_SETTING, R.drawable.menu_preference));
            menuItems.add(item);
        }
        
        // Sums the placed widgets over all four providers; redraw and clear rows appear only if at
        // least one widget exists.
        int widgetcount = 0;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName widgetProvider = new ComponentName(this, WidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetProvider);
        if(widgetIds != null) widgetcount += widgetIds.length;
        widgetProvider = new ComponentName(this, WidgetProvider2x2.class);
        widgetIds = appWidgetManager.getAppWidgetIds(widgetProvider);
        if(widgetIds != null) widgetcount += widgetIds.length;
        widgetProvider = new ComponentName(this, WidgetProvider3x3.class);
        widgetIds = appWidgetManager.getAppWidgetIds(widgetProvider);
        if(widgetIds != null) widgetcount += widgetIds.length;
        widgetProvider = new ComponentName(this, WidgetProvider4x3.class);
        widgetIds = appWidgetManager.getAppWidgetIds(widgetProvider);
        if(widgetIds != null) widgetcount += widgetIds.length;
        if(widgetcount > 0){
        	// Widget の更新
            item = (new TabMenuItem(getString(R.string.widget_redraw), WIDGET_REFRESH, R.drawable.menu_refresh));
            menuItems.add(item);
        	// all setting clear 
            item = (new TabMenuItem(getString(R.string.clear_all_widget_settings), ALL_WIDGET_SETTING_CLEAR, R.drawable.menu_revert));
            menuItems.add(item);
        }


        TabMenuAdapter adapter = new TabMenuAdapter(this, R.layout.menu_list_item, menuItems);
        setListAdapter(adapter);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id) {
        super.onListItemClick(l, v, pos, id);
        
        // Turns the list position into a menuItems index; the footer sits at index
        // menuItems.size(), so with 3 rows a tap on the footer gives 3 and is ignored by the bound
        // check.
        pos = pos - l.getHeaderViewsCount();
        if ( pos < 0 || pos >= menuItems.size() ) return; 

        TabMenuItem item = menuItems.get(pos);
        String function = item.function;

        if (function.equals(LAUNCH_CALENDAR_APP)) {
            // Packages are tried in order and || stops at the first with a launch intent; the menu
            // stays open if none exists.
            if (launchApplication("com.google.android.calendar") ||
                launchApplication("com.android.calendar") ||
                launchApplication("com.htc.calendar") ||
                launchApplication("jp.co.sharp.android.scheduler")) {
                finish();
            }
        }else if(function.equals(LAUNCH_CALENDAR_PADPRO) || function.equals(LAUNCH_CALENDAR_PAD) || function.equals(LAUNCH_JORTE) ){
        	if(launchApplication(function)){
                finish();
        	}
        }else if (function.equals(WIDGET_REFRESH)) {
            // Redraw is requested by broadcast, so every widget that receives this action updates,
            // not just the one that opened the menu.
            Intent intent = new Intent(WidgetProvider.WIDGET_UPDATE); 
            sendBroadcast(intent);
            finish();
        }else if(function.equals(WIDGET_SETTING)){
    		Intent intent = null;
    		// A size other than the four known ones leaves intent null, so nothing starts and the
    		// menu stays open.
    		if( this.widgetSize.equals("2x1") == true ){
	    		intent = new Intent(this, com.mivario.calendarwidget2.WidgetPreference.class);
    		}else if( this.widgetSize.equals("2x2") == true ){
	    		intent = new Intent(this, com.mivario.calendarwidget2.WidgetPreference2x2.class);
    		}else if( this.widgetSize.equals("3x3") == true ){
	    		intent = new Intent(this, com.mivario.calendarwidget2.WidgetPreference3x3.class);
    		}else if( this.widgetSize.equals("4x3") == true ){
	    		intent = new Intent(this, com.mivario.calendarwidget2.WidgetPreference4x3.class);
    		}
        	if(intent != null){
	            // The id and size are passed on under the same keys this activity reads, so the
	            // next screen can parse them the same way.
	            intent.putExtra("WidgetId", this.appWidgetID);
	            intent.putExtra("size", this.widgetSize);
	            startActivity(intent);
				finish();
        	}
        }else if(function.equals(MONTHLY_CALENDAR)){
    		Intent intent = new Intent(this, MonthlyCalendarActivity.class);
            intent.putExtra("WidgetId", this.appWidgetID);
            intent.putExtra("size", this.widgetSize);
            startActivity(intent);
            finish();
        }else if(function.equals(EVENT_LIST)){
    		Intent intent = new Intent(this, EventListActivity.class);
            intent.putExtra("WidgetId", this.appWidgetID);
            intent.putExtra("size", this.widgetSize);
            startActivity(intent);
            finish();
        }else if (function.equals(ALL_WIDGET_SETTING_CLEAR)) {
    		// Resetting is destructive, so it happens only from the positive button; cancel just
    		// closes the dialog.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.clear_all_widget_settings))
    			.setMessage(getString(R.string.are_you_sure))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearAllWidgetSetting();
			            // Broadcast after resetting so the widgets redraw with the reset settings.
			            Intent intent = new Intent(WidgetProvider.WIDGET_UPDATE); 
			            sendBroadcast(intent);
						finish();
	                }
				})
				.setNegativeButton(android.R.string.cancel, null);
    		builder.show();
        }
    }
    
    /**
     * Resets the saved configuration of every placed widget of each of the four sizes, one id at a
     * time.
     */
    void clearAllWidgetSetting(){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        
        ComponentName usw2x1 = new ComponentName(this, WidgetProvider.class);
        int[] widgetIds2x1 = appWidgetManager.getAppWidgetIds(usw2x1);
        if ( widgetIds2x1 != null ) {
            for ( int n : widgetIds2x1 ) {
            	// initData runs before savePreferences, so what is saved under the id is the state
            	// initData leaves, not what was stored before.
            	ConfigureData confDat = new ConfigureData(this, n);
            	confDat.initData();
                confDat.savePreferences(this, n);
            }
        }

        ComponentName usw2x2 = new ComponentName(this, WidgetProvider2x2.class);
        int[] widgetIds2x2 = appWidgetManager.getAppWidgetIds(usw2x2);
        if ( widgetIds2x2 != null ) {
            for ( int n : widgetIds2x2 ) {
            	ConfigureData confDat = new ConfigureData(this, n);
            	confDat.initData();
                confDat.savePreferences(this, n);
            }
        }

        ComponentName usw3x3 = new ComponentName(this, WidgetProvider3x3.class);
        int[] widgetIds3x3 = appWidgetManager.getAppWidgetIds(usw3x3);
        if ( widgetIds3x3 != null ) {
            for ( int n : widgetIds3x3 ) {
            	ConfigureData confDat = new ConfigureData(this, n);
            	confDat.initData();
                confDat.savePreferences(this, n);
            }
        }

        ComponentName usw4x3 = new ComponentName(this, WidgetProvider4x3.class);
        int[] widgetIds4x3 = appWidgetManager.getAppWidgetIds(usw4x3);
        if ( widgetIds4x3 != null ) {
            for ( int n : widgetIds4x3 ) {
            	ConfigureData confDat = new ConfigureData(this, n);
            	confDat.initData();
                confDat.savePreferences(this, n);
            }
        }
    }
    
    /**
     * Binds TabMenuItem rows to the row layout, showing the title in text1 and the icon in
     * R.id.icon.
     */
    public class TabMenuAdapter extends ArrayAdapter<TabMenuItem> {
        private ArrayList<TabMenuItem> items;
        LayoutInflater layoutInflator;
        int layoutResouceID;

        public TabMenuAdapter(Context context, int textViewResourceId, ArrayList<TabMenuItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            layoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutResouceID = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list passes one and inflates only when it is
            // null.
            View view = convertView;
            if (view == null) {
                view = layoutInflator.inflate(layoutResouceID, null);
            }
            TabMenuItem item = items.get(position);
            if (item != null) {
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setText(item.title);

                ImageView iv = (ImageView) view.findViewById(R.id.icon);
                if ( item.icon == null ) {
                    // INVISIBLE rather than GONE keeps the icon's space, so titles without an icon
                    // stay aligned with the others.
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    iv.setImageDrawable(item.icon);
                    iv.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * Inner (non-static) class because loading an icon by resource id uses the enclosing
     * activity's getResources().
     */
    public class TabMenuItem {
        String title;
        String function;
        Drawable icon;

        /**
         * Defaults are empty strings and no icon, so the function comparisons in onListItemClick
         * never see a null from this constructor.
         */
        public TabMenuItem() {
            this.title = "";
            this.function = "";
            this.icon = null;
        }

        public TabMenuItem(String title, String function) {
            this();
            this.title = title;
            this.function = function;
        }

        public TabMenuItem(String title, String function, int iconID) {
            this( title, function );
            // Resource id 0 means no icon; the row then hides its image.
            if ( iconID != 0 ) {
                this.icon = getResources().getDrawable( iconID );
            }
        }
        
        public TabMenuItem(String title, String function, Drawable icon) {
            this( title, function );
            this.icon = icon;
        }
    }
    
    // アクティビティのアイコン取得
    Drawable getActivityIcon(Intent intent) {
        // Returns null when the package manager cannot resolve the activity, so callers must check
        // for null.
        Drawable icon = null;
        try {
            PackageManager manager = getPackageManager();
            icon = manager.getActivityIcon(intent);
        } catch (NameNotFoundException e) {
            // エラーが発生したらnullを返す
        }
        return icon;
    }

    // アプリを起動する
    boolean launchApplication(String packageName) {
        PackageManager manager = getPackageManager();

        // Null when the package is not installed or has no launcher activity; the boolean lets
        // callers try the next package or keep the menu open.
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        if ( intent != null ) {
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Application Version
     * @param context
     * @return application version
     */
    public static String getVerName(Context context){
        // Any failure yields the empty string, so the footer then reads "Version " plus the
        // edition label.
        String verName ="";
        try{
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verName = pi.versionName;
        }catch (Exception e){}
        return verName;
    }
}
