// Stand-in for the ad SDK's AdView: the ad service is not part of this build. It is a blank view
// that takes a banner-sized area and loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    private final AdSize adSize;

    /**
     * The ad unit id is ignored here, while the SDK uses it to request ads.
     */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
    }
}
