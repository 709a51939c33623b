// Stand-in for Google Mobile Ads (AdMob) and its ad service, which is out of reach here; nothing leaves the machine.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** A load fills at once; a shown ad is used up until it is loaded again. */
public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void loadAd(AdRequest request) {
        // Ready at once, ignoring the request, unlike AdMob's asynchronous load.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Log.i("StandIn", "AdMob interstitial shown: " + adUnitId);
    }
}
