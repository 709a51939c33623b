// Stand-in for Facebook's Audience Network and its ad service, which is out of reach here; nothing leaves the machine.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

/** A load fills at once; a shown ad is used up until it is loaded again. */
public class InterstitialAd implements Ad {
    private String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String id) {
        placementId = id;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        listener = adListener;
    }

    public void loadAd() {
        loaded = true;
        // Reports onAdLoaded at once and never fails, unlike Audience Network's asynchronous load.
        listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        loaded = false;
        Log.i("StandIn", "Facebook interstitial shown: " + placementId);
        listener.onInterstitialDisplayed(this);
        return true;
    }
}
