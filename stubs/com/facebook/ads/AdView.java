// Stand-in for Facebook's Audience Network and its ad service, which is out of reach here; nothing leaves the machine.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/** The banner shows as a plain 320 by 50 dp bar with a word on it once it is loaded. */
public class AdView extends TextView implements Ad {
    private String placementId;

    public AdView(Context context, String id, AdSize size) {
        super(context);
        placementId = id;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#3B5998"));
        setTextColor(Color.WHITE);
        float density = getResources().getDisplayMetrics().density;
        // The size argument is ignored.
        setMinWidth((int) (320 * density));
        setMinHeight((int) (50 * density));
    }

    /**
     * Fills at once with no request, unlike Audience Network, which loads asynchronously.
     */
    public void loadAd() {
        setText("Facebook banner");
        Log.i("StandIn", "Facebook banner loaded: " + placementId);
    }

    public void destroy() {
        Log.i("StandIn", "Facebook banner destroyed: " + placementId);
    }
}
