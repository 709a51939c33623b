/*
 * Sends Google Analytics hits through one tracker, built from the tracker ID when the helper is
 * constructed. The exception is custom screens, which get a new tracker on each call. The install
 * event is guarded by a flag in the "ah_prefs" preferences, so it goes out once per install.
 * Screens, events, impressions and purchases go out on every call. A screen name set on a tracker
 * stays on it and is carried by that tracker's later hits.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

/**
 * Sends screens, events and ecommerce hits to Google Analytics on the app's tracker.
 */
public class AnalyticsHelper {
    private Context context;
    private Tracker tracker;

    public AnalyticsHelper(Context thisContext, String trackerID) {
        context = thisContext;
        tracker = GoogleAnalytics.getInstance(context).newTracker(trackerID);
    }

    /**
     * Reports the install once, with the store it came from.
     */
    public void trackInstall(String marketName) {
        SharedPreferences prefs = context.getSharedPreferences("ah_prefs", Context.MODE_PRIVATE);
        // The flag is read before the hit and written after it. With apply the disk write is
        // asynchronous, but later reads of the same preferences in this process see the new value
        // at once, so a second call skips the hit.
        if (!prefs.getBoolean("install_tracked", false)) {
            // The category is "Install", the action is the store name such as "Google Play", and
            // the label is the package name.
            tracker.send(new HitBuilders.EventBuilder("Install", marketName).setLabel(context.getPackageName()).build());
            prefs.edit().putBoolean("install_tracked", true).apply();
        }
    }

    // The flag of trackScreen and trackEvent is taken from the callers as they are; every hit
    // goes to the app's tracker.
    public void trackScreen(String screenName, boolean flag) {
        sendScreen(tracker, screenName);
    }

    public void trackEvent(String category, String action, String label, boolean flag) {
        tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).build());
    }

    /**
     * A screen view on another tracker than the app's.
     */
    public void trackCustomScreen(String trackerID, String screenName) {
        // A new tracker is made on each call, so the app's tracker keeps its own screen name.
        sendScreen(GoogleAnalytics.getInstance(context).newTracker(trackerID), screenName);
    }

    private void sendScreen(Tracker screenTracker, String screenName) {
        // The screen name must be set before the empty screen view is sent, because the hit takes
        // it from the tracker.
        screenTracker.setScreenName(screenName);
        screenTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The product was offered on that store.
     */
    public void trackProductImpression(String productName, String platformName) {
        Product product = new Product().setName(productName);
        // No screen name is set here, so this hit carries whatever name trackScreen last gave the
        // app's tracker.
        tracker.send(new HitBuilders.ScreenViewBuilder().addImpression(product, platformName).build());
    }

    /**
     * The product was bought on that platform for that price.
     */
    public void trackProductTransaction(String productName, String platform, double price) {
        Product product = new Product().setName(productName).setPrice(price).setQuantity(1);
        // The transaction ID joins the product name with the current time in milliseconds, so two
        // purchases of one product still get different IDs. With quantity 1 the revenue equals the
        // price.
        ProductAction purchase = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(productName + " " + System.currentTimeMillis())
                .setTransactionAffiliation(platform)
                .setTransactionRevenue(price);
        tracker.send(new HitBuilders.EventBuilder("Premium", "Purchase").addProduct(product).setProductAction(purchase).build());
    }
}
