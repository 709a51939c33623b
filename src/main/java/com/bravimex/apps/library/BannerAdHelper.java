/*
 * Builds at most one banner view in code, adds it centred to the caller's RelativeLayout and loads
 * it. The view is kept in a field so the activity's lifecycle calls can reach it. onResume,
 * onPause and onDestroy do nothing until showBannerAndBlend has made a banner.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Shows one banner from the first network whose banner ID isn't "0": AdMob, then Facebook. The
 * other networks' IDs are kept but not yet used.
 */
public class BannerAdHelper {
    private Activity activity;
    private String admobId;
    private String facebookId;

    private AdView admobBanner;
    private com.facebook.ads.AdView facebookBanner;

    public BannerAdHelper(Activity thisActivity, String currentMarketID, String apeMarketID, String admobID,
                          String mobfoxID, String amazonID, String facebookBannerID, String tapitBannerID) {
        activity = thisActivity;
        admobId = admobID;
        facebookId = facebookBannerID;
    }

    /**
     * Sets the layout's background to the blend colour and puts the banner in it.
     */
    public void showBannerAndBlend(RelativeLayout adLayout, String blendColor) {
        // Color.parseColor throws IllegalArgumentException for an unreadable colour, before any
        // banner is made.
        adLayout.setBackgroundColor(Color.parseColor(blendColor));
        // AdMob wins whenever its ID is set. Facebook is tried only when the AdMob ID is "0"; with
        // both at "0" the layout only gets the colour.
        if (!admobId.contentEquals("0")) {
            admobBanner = new AdView(activity);
            // AdMob needs the size and unit ID set before loadAd.
            admobBanner.setAdSize(AdSize.BANNER);
            admobBanner.setAdUnitId(admobId);
            addBanner(adLayout, admobBanner);
            admobBanner.loadAd(new AdRequest.Builder().build());
        } else if (!facebookId.contentEquals("0")) {
            facebookBanner = new com.facebook.ads.AdView(activity, facebookId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            addBanner(adLayout, facebookBanner);
            facebookBanner.loadAd();
        }
    }

    private void addBanner(RelativeLayout adLayout, View banner) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adLayout.addView(banner, params);
    }

    public void onResume() {
        // Only the AdMob banner is paused and resumed; the Facebook banner is only destroyed.
        if (admobBanner != null) {
            admobBanner.resume();
        }
    }

    public void onPause() {
        if (admobBanner != null) {
            admobBanner.pause();
        }
    }

    public void onDestroy() {
        if (admobBanner != null) {
            admobBanner.destroy();
        }
        if (facebookBanner != null) {
            facebookBanner.destroy();
        }
    }
}
