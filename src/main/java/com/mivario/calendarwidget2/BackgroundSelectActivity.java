/*
 * Lets the user pick a background for one widget, identified by the "WidgetId" intent extra. The
 * grid's first cell is "none", and the other cells follow the sorted keys of that widget's
 * ConfigureData background map. A pick stores the key in bgImage, saves the widget's preferences,
 * toggles the shared "dummy" preference and returns RESULT_OK. Cancel, back, or a missing widget
 * id all end with RESULT_CANCELED, which is set before anything else.
 */
package com.mivario.calendarwidget2;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class BackgroundSelectActivity extends Activity {
	private int appWidgetID;
	ArrayList<ImageItem> bgImageItems;
	ConfigureData confDat = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Set first so that every exit other than a pick reports a cancel to the caller.
	    setResult(RESULT_CANCELED);
	    Window w = getWindow();
	    // requestFeature has to be called before setContentView, which happens only later here.
	    w.requestFeature(Window.FEATURE_LEFT_ICON);
	    w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
	    setTitle("Select Background");
	
	    Intent intent = getIntent();
	    appWidgetID = intent.getIntExtra("WidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
	    if (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
            confDat = new ConfigureData(this,appWidgetID);
            
            bgImageItems = new ArrayList<ImageItem>();
            // The "none" entry has an empty key, so picking it saves an empty bgImage; its -1
            // resource hides its icon.
            bgImageItems.add( new ImageItem("none", "", -1));
            
            // keyでソート
            Set<String> set = confDat.background.keySet();
            Object[] objs = set.toArray();
            int i;
            String[] keys = new String[objs.length];
            for (i=0; i<objs.length; i++) keys[i]=objs[i].toString();
            // Plain String order, so "bg10" sorts before "bg2".
            Arrays.sort(keys);
            
            for (i=0; i<keys.length; i++) {
                int resId = confDat.getBackgroundResID( keys[i] );
                // Titles count from item0 over the sorted keys, while grid positions are one
                // higher because "none" holds position 0.
                bgImageItems.add( new ImageItem("item"+i, keys[i], resId));
            }
            setContentView(R.layout.background_select_activity);
            GridView grid = (GridView)findViewById(R.id.grid);
            ImageSelectAdapter adapter = new ImageSelectAdapter(this, R.layout.image_grid_item, bgImageItems);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				// Position indexes bgImageItems directly, since the adapter was built over
    				// that list and never reorders it.
    				String file = bgImageItems.get( position ).key;
    	            confDat.bgImage = file;
    	            confDat.savePreferences(BackgroundSelectActivity.this,appWidgetID);
    	            // ダミー設定値を反転
    				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BackgroundSelectActivity.this);
    		  		SharedPreferences.Editor preed = prefs.edit();
    		  		// Writes the inverse of the current value (default false), so the stored value
    		  		// changes on every pick.
    		  		preed.putBoolean("dummy",!prefs.getBoolean("dummy", false));
    		  		// commit writes synchronously, before the activity finishes.
    		  		preed.commit();
    	            setResult(RESULT_OK);
    	            finish();
    	        }
    	    });
    	    Button bt = (Button)findViewById(R.id.btn_cancel);
            bt.setOnClickListener(new Button.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				finish();
    			}
            });
	    } else {
	        // Without a valid widget id the activity finishes with the RESULT_CANCELED already
	        // set, and no layout is shown.
	        finish();
	    }
	}
	
	public class ImageItem {
	    String title;
	    String key;
	    int imgResID;
	    public ImageItem(String title, String key, int imageResID) {
	        this.title = title;
	        this.key = key;
	        this.imgResID = imageResID;
	    }
	}
	
	/**
	 * データアダプタ
	 */
	public class ImageSelectAdapter extends ArrayAdapter<ImageItem> {
	    private ArrayList<ImageItem> items;
	    private int rowResourceId;

	    public ImageSelectAdapter(Context context, int ResourceId, ArrayList<ImageItem> items) {
	        super(context, ResourceId, items);
	        this.items = items;
	        this.rowResourceId = ResourceId;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        ImageSelectAdapterViewHolder holder;
	        if ( convertView == null ) {
	            LayoutInflater vi  = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(this.rowResourceId, null);
	            holder = new ImageSelectAdapterViewHolder();
	            holder.title = (TextView) v.findViewById(R.id.title);
	            holder.icon = (ImageView) v.findViewById(R.id.icon);
	            v.setTag(holder);
	        } else {
	            holder = (ImageSelectAdapterViewHolder)v.getTag();
	        }
	        ImageItem item = items.get(position);
	        if (item != null) {
	            holder.title.setText(item.title);
	            // The image is set as the view's background, not its source. Resource ids of zero
	            // or below, such as the -1 of "none", hide the view but keep its space.
	            if (item.imgResID > 0) {
	                holder.icon.setBackgroundResource(item.imgResID);
	                holder.icon.setVisibility(View.VISIBLE);
	            } else {
	                holder.icon.setVisibility(View.INVISIBLE);
	            }
	        }
	        return v;
	    }
	}
	
	static class ImageSelectAdapterViewHolder {
	    TextView title;
	    ImageView icon;
	}
}
