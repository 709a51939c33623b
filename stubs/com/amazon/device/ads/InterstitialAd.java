// Stand-in for Amazon's mobile ads, which no registry here serves; nothing leaves the machine.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

/** A load fills at once and tells the listener; a shown ad is used up until it is loaded again. */
public class InterstitialAd implements Ad {
    private DefaultAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setListener(DefaultAdListener adListener) {
        listener = adListener;
    }

    public boolean loadAd() {
        loaded = true;
        // Calls onAdLoaded at once and never fails, unlike the Amazon SDK, which loads
        // asynchronously.
        listener.onAdLoaded(this, new AdProperties());
        return true;
    }

    public boolean showAd() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        Log.i("StandIn", "Amazon interstitial shown: " + AdRegistration.appKey);
        return true;
    }
}
