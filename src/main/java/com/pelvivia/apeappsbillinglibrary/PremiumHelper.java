/*
 * Keeps one isPremium answer for the activity, refreshed from a store connection and set directly
 * when a purchase completes. The connection is opened in the constructor only for "2" and "3". For
 * any other code, store stays null, isPremium stays false and removeAds goes to PayPal. The
 * activity calls onCreate and onResume to refresh the answer and onDestroy to close the
 * connection; checks after that leave the answer as it is.
 */
package com.pelvivia.apeappsbillinglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import standin.billing.StoreBilling;

/**
 * Premium status and the purchase that removes the ads, on the platform's store: "2" Google Play
 * (a one-time product or a subscription), "3" Amazon Appstore; elsewhere PayPal, which reports no
 * purchase back to the app. A product ID of "0" is not offered.
 */
public class PremiumHelper {

    public interface onPremiumUpgradedListener {
        void onPremiumUpgraded(String currentPlatform);
    }

    private Activity activity;
    private String currentPlatform;
    private String paypalID;
    private String gplaySubSKU;
    private String gplayPremiumSKU;
    private String amazonPremiumSKU;

    private StoreBilling store;
    /**
     * Starts false. checkPremium can set it either way, while a purchase result only ever sets it
     * to true.
     */
    private boolean isPremium = false;
    private onPremiumUpgradedListener premiumUpgradedListener;

    public PremiumHelper(Activity thisActivity, String whatPlatform, String paypalId, String gplaySubSku,
                         String gplayPremiumSku, String amazonPremiumSku) {
        activity = thisActivity;
        currentPlatform = whatPlatform;
        paypalID = paypalId;
        gplaySubSKU = gplaySubSku;
        gplayPremiumSKU = gplayPremiumSku;
        amazonPremiumSKU = amazonPremiumSku;
        // The store is asked at once, so that getIsPremium answers before onCreate.
        if (currentPlatform.contentEquals("2")) {
            store = StoreBilling.connect(activity, StoreBilling.GOOGLE_PLAY);
        }
        if (currentPlatform.contentEquals("3")) {
            store = StoreBilling.connect(activity, StoreBilling.AMAZON);
        }
        checkPremium();
    }

    /**
     * Optional: with no listener set, a purchase still sets isPremium but tells no one.
     */
    public void setOnPremiumUpgradedListener(onPremiumUpgradedListener listener) {
        premiumUpgradedListener = listener;
    }

    /**
     * Asks the store again what the user owns.
     */
    public void onCreate() {
        checkPremium();
    }

    public void onResume() {
        checkPremium();
    }

    public void onDestroy() {
        if (store != null) {
            // The field is cleared, so later checkPremium calls do nothing and keep the last
            // answer.
            store.disconnect();
            store = null;
        }
    }

    public boolean getIsPremium() {
        return isPremium;
    }

    private void checkPremium() {
        if (store != null) {
            // On Amazon one product counts. Otherwise, which here means Google Play, either the
            // one-time product or the subscription counts.
            if (currentPlatform.contentEquals("3")) {
                isPremium = store.owns(amazonPremiumSKU);
            } else {
                isPremium = store.owns(gplayPremiumSKU) || store.owns(gplaySubSKU);
            }
        }
    }

    /**
     * Starts the purchase. On Google Play with both products offered the user picks one first.
     */
    public void removeAds() {
        // Example on "2": with premium at "0" and a subscription set, the subscription is bought
        // at once. With both set, a three-button choice appears, and "Cancel" buys nothing.
        if (currentPlatform.contentEquals("2")) {
            if (gplayPremiumSKU.contentEquals("0")) {
                purchase(gplaySubSKU);
            } else if (gplaySubSKU.contentEquals("0")) {
                purchase(gplayPremiumSKU);
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage("Remove the ads with a one-time purchase or a subscription.")
                        .setPositiveButton("One-Time Purchase", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                purchase(gplayPremiumSKU);
                            }
                        })
                        .setNeutralButton("Subscription", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                purchase(gplaySubSKU);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        } else if (currentPlatform.contentEquals("3")) {
            purchase(amazonPremiumSKU);
        } else {
            // There is no store connection off "2" and "3", so the PayPal page opens in a browser
            // and isPremium does not change.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=" + paypalID)));
        }
    }

    private void purchase(String sku) {
        store.purchase(sku, new StoreBilling.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, boolean bought) {
                // A failed or cancelled purchase leaves isPremium and the listener untouched.
                if (bought) {
                    isPremium = true;
                    if (premiumUpgradedListener != null) {
                        // The listener gets the platform code, so it can tell which store the
                        // upgrade came through.
                        premiumUpgradedListener.onPremiumUpgraded(currentPlatform);
                    }
                }
            }
        });
    }
}
