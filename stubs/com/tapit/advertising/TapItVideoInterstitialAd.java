// Stand-in for TapIt's ad SDK, which no registry here serves; nothing leaves the machine.
package com.tapit.advertising;

import android.util.Log;

/** A load fills at once and tells the listener; a shown ad is used up until it is loaded again. */
public class TapItVideoInterstitialAd {
    private TapItAdRequest request;
    private TapItVideoInterstitialAdListener listener;
    private boolean loaded;

    TapItVideoInterstitialAd(TapItAdRequest adRequest) {
        request = adRequest;
    }

    public void setListener(TapItVideoInterstitialAdListener adListener) {
        listener = adListener;
    }

    public void load() {
        // Reports loaded at once and never fails, unlike TapIt's SDK, which fetches the video over
        // the network.
        loaded = true;
        listener.videoInterstitialDidLoad(this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Log.i("StandIn", "TapIt video interstitial shown: " + request.zoneId);
    }

    public interface TapItVideoInterstitialAdListener {
        void videoInterstitialDidLoad(TapItVideoInterstitialAd ad);

        void videoInterstitialDidClose(TapItVideoInterstitialAd ad);

        void videoInterstitialDidFail(TapItVideoInterstitialAd ad, String reason);

        void videoInterstitialActionWillLeaveApplication(TapItVideoInterstitialAd ad);
    }
}
