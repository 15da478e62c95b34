/*
 * Shows every launcher activity on the device as a grid of icon and label, and hands the chosen
 * package name to the caller's listener before closing. onCreate must run first, because it builds
 * the shared list, adapter and grid that BGTask later fills. BGTask queries the package manager
 * off the UI thread into its own list. Back on the UI thread it copies the entries into the shared
 * list, sorts them by label ignoring case, and swaps the progress view for the grid.
 */
package com.mivario.calendarwidget2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AppSelectDialog extends Dialog {
	/**
	 * Set in onCreate from getContext(). BGTask reads it to reach the package manager, so the task
	 * must not start before onCreate.
	 */
	Context context;
	GridView grid;
	/**
	 * Backing list for appliAdapter. It is appended to only in onPostExecute on the UI thread, and
	 * the item click reads it by grid position.
	 */
	ArrayList<ImageItem> appliItems;
	ImageSelectAdapter appliAdapter;
	LinearLayout progress;
	/**
	 * Stays null when the caller passes no listener; a pick then only closes the dialog.
	 */
	private OnItemClickListener mListener = null;
    public interface OnItemClickListener {
        public void itemClick(String packageName);
    }
    
    public AppSelectDialog(Context context, OnItemClickListener listener) {
		super(context);
    	progress = null;
    	mListener = listener;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.appli_select_activity);
        setTitle("Select Application");
        
    	context = getContext();
        appliItems = new ArrayList<ImageItem>();
        appliAdapter = new ImageSelectAdapter(context, R.layout.image_grid_item, appliItems);
        
        progress = (LinearLayout)findViewById(R.id.progress);
        grid = (GridView)findViewById(R.id.grid);
        grid.setAdapter(appliAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null) {
					// The adapter was built over this same list, so its sort in onPostExecute
					// reorders it and positions match what the grid shows.
					ImageItem item = appliItems.get( position );
					mListener.itemClick(""+item.packageName);
				}
				// The dialog closes on every pick, with or without a listener.
				dismiss();
			}
		});
        // キャンセルボタン
        Button bt = (Button)findViewById(R.id.btn_cancel);
        bt.setOnClickListener(new Button.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dismiss();
    		}
        });
        // アプリ一覧読み込みタスク起動
        new BGTask().execute();
	}

    
    /**
     * Reads the density from a fresh DisplayMetrics filled by setToDefaults, not from this
     * dialog's resources.
     */
    static float getDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		dm.setToDefaults();
		return dm.density;
	}
    
    class BGTask extends AsyncTask<String, Integer, Void> {
        /**
         * Filled only in doInBackground and read only in onPostExecute, so the shared UI list is
         * never touched off the UI thread.
         */
        ArrayList<ImageItem> items;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(String... params) {
        	items = new ArrayList<ImageItem>();
        	PackageManager pm = context.getPackageManager();
        	Intent it = new Intent(Intent.ACTION_MAIN);
        	it.addCategory(Intent.CATEGORY_LAUNCHER);
        	// Matches MAIN activities in the LAUNCHER category, one entry per activity. An app
        	// with two launcher activities yields two items with the same package name, and an
        	// empty result leaves an empty grid.
        	List<ResolveInfo> resolveInfo = pm.queryIntentActivities(it, 0);
        	for (int i=0; i<resolveInfo.size(); i++) {
        		ResolveInfo info = resolveInfo.get(i);
        		// Icons and labels are loaded here so they are ready before the items reach the UI
        		// thread.
        		Drawable icon = info.loadIcon(pm);
        		ActivityInfo activityinfo = info.activityInfo;
        		items.add( new ImageItem(info.loadLabel(pm).toString(),activityinfo.packageName, icon));
        	}
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            for (ImageItem item : items) {
            	appliItems.add(item);
            }
            // Case-insensitive order by label, e.g. "calendar" before "Camera" before "clock". The
            // sort also tells the grid that its contents changed.
            appliAdapter.sort(new Comparator<ImageItem>() {
				@Override
				public int compare(ImageItem o1, ImageItem o2) {
					return o1.title.compareToIgnoreCase(o2.title);
				}
            });
            grid.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
	}
    
    /**
     * Each constructor sets only one of the three image sources. getView shows icon first, then
     * imgResID when it is positive, then image.
     */
    public class ImageItem {
        Bitmap image = null;
        Drawable icon = null;
        String title;
        String packageName;
        int imgResID;
        public ImageItem(String title, String packageName, int imageResID) {
            this.title = title;
            this.packageName = packageName;
            this.imgResID = imageResID;
        }
        public ImageItem(String title, String packageName, Bitmap image) {
            this.title = title;
            this.packageName = packageName;
            this.image = image;
        }
        public ImageItem(String title, String packageName, Drawable icon) {
            this.title = title;
            this.packageName = packageName;
            this.icon = icon;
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
			// New rows are inflated once and keep their holder in the tag; recycled rows reuse it
			// and skip findViewById.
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
                // Every branch also sets visibility, because a recycled row may still be INVISIBLE
                // from an earlier item with no image.
                if (item.icon != null) {
                    holder.icon.setImageDrawable(item.icon);
                    holder.icon.setVisibility(View.VISIBLE);
                } else if (item.imgResID > 0) {
                	holder.icon.setImageResource(item.imgResID);
                	holder.icon.setVisibility(View.VISIBLE);
			    } else if (item.image != null) {
                    holder.icon.setImageBitmap(item.image);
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
