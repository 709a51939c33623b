// Stand-in for TapIt's ad SDK, which no registry here serves; nothing leaves the machine.
package com.tapit.advertising;

import android.content.Context;

public class TapItAdvertising {
    private static final TapItAdvertising INSTANCE = new TapItAdvertising();

    public static TapItAdvertising get() {
        return INSTANCE;
    }

    public TapItAdRequest.Builder getAdRequestBuilder(String zoneId) {
        return new TapItAdRequest.Builder(zoneId);
    }

    public TapItVideoInterstitialAd getVideoInterstitialAd(Context context, TapItAdRequest request) {
        return new TapItVideoInterstitialAd(request);
    }
}
