/*
 * Creates the shared ApeAppsPromotion and AnalyticsHelper once per process in onCreate, from the
 * platform and tracker ID string resources, and hands them out through getters.
 */
package com.bravimex.scanner.core;

import android.app.Application;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;

/**
 * Holds the one ApeAppsPromotion and AnalyticsHelper that the app's screens share.
 */
public class ScannerApplication extends Application {
    private ApeAppsPromotion apeAppsPromotion;
    private AnalyticsHelper analyticsHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so screens that call the
        // getters find these set.
        apeAppsPromotion = new ApeAppsPromotion(this, getString(R.string.current_platform));
        analyticsHelper = new AnalyticsHelper(this, getString(R.string.analytics_id));
    }

    public ApeAppsPromotion getApeAppsPromotion() {
        return apeAppsPromotion;
    }

    public AnalyticsHelper getAnalyticsHelper() {
        return analyticsHelper;
    }
}
