// Stand-in for Google Mobile Ads (AdMob) and its ad service, which is out of reach here; nothing leaves the machine.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/** The banner shows as a plain bar with a word on it once it is loaded. */
public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#FFC107"));
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setMinWidth((int) (size.widthDp * density));
        setMinHeight((int) (size.heightDp * density));
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    /**
     * Fills at once and ignores the request, unlike AdMob, which loads asynchronously.
     */
    public void loadAd(AdRequest request) {
        setText("AdMob banner");
        Log.i("StandIn", "AdMob banner loaded: " + adUnitId);
    }

    /**
     * Empty here, while AdMob's resume and pause act on the banner.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        Log.i("StandIn", "AdMob banner destroyed: " + adUnitId);
    }
}
