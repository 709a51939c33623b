/*
 * Picks and shows full-screen ads from up to five ad network slots, each switched off by an ID of
 * "0". The constructor builds a priority list of network codes from the IDs, a shared-preferences
 * policy and the platform string. onCreate then starts loading each enabled network, and it must
 * run before showInterstitial, because the show methods use the ad objects created there.
 * showInterstitial takes codes off the front of the list until one network reports a loaded ad and
 * displays it. A stored flag records that an ad was shown, which turns off the one-time random
 * chance.
 */
package com.bravimex.apps.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.tapit.advertising.TapItAdRequest;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItVideoInterstitialAd;

import java.util.ArrayList;

public class InterstitialHelper {
    private String currentPlatform;
    private AppCompatActivity context;
    private boolean showNoMessages;
    /**
     * Dismissed and cleared at the start of every show attempt whenever it is set.
     */
    private ProgressDialog interstitialLoading;

    private String admobId;
    private String amazonId;
    private String mobFox;
    private String facebookId;
    private String tapitId;

    private com.google.android.gms.ads.InterstitialAd interstitial;
    /**
     * True only while chanceToShowOneTimeNonAdmobInterstitial is inside its call, so that
     * showNextInterstitial skips the AdMob code and never shows the no-messages window.
     */
    private boolean randomRun = false;

    private TapItVideoInterstitialAd tapitVideo;
    private InterstitialAd amazonInterstitialAd;
    /**
     * The Amazon ad is checked through this flag rather than the ad object. AmazonAdListener sets
     * it when a load succeeds, and showAmazon clears it after showing.
     */
    private boolean amazonLoaded = false;
    private com.facebook.ads.InterstitialAd facebookInterstitial;

    /**
     * Codes match the dispatch in showNextInterstitial: "1" mobFox, "2" AdMob, "3" Facebook, "5"
     * Amazon, "6" TapIt. Index 0 is tried first, and each entry is removed once tried.
     */
    private ArrayList<String> adOrder;

    public InterstitialHelper(AppCompatActivity thisContext, String whatPlatform,
                              String mobFoxID, String admobID, String amazonAdID, String facebookID,
                              String tapitID) {
        context = thisContext;
        currentPlatform = whatPlatform;
        admobId = admobID;
        amazonId = amazonAdID;
        mobFox = mobFoxID;
        facebookId = facebookID;
        tapitId = tapitID;
        // Runs after every ID and the context are assigned, since it reads all of them and the
        // activity's preferences.
        setUpAdOrder();

        // Default as don't show messages
        showNoMessages = false;
    }

    /**
     * A code appears in adOrder only when its ID is not "0", and the same test guards each load
     * here. So every code left in the list has a matching ad object, apart from Amazon, whose
     * object may be missing; its flag covers that case.
     */
    public void onCreate() {
        if (!tapitId.contentEquals("0")) {
            TapItAdRequest tapitAdRequest = TapItAdvertising.get().getAdRequestBuilder(tapitId).getTapItAdRequest();
            tapitVideo = TapItAdvertising.get().getVideoInterstitialAd(context, tapitAdRequest);
            tapitVideo.setListener(tapitListener);
            tapitVideo.load();
        }

        // Loading MobFox Interstitial
        if (!mobFox.contentEquals("0")) {
            // Not yet utilized
        }

        // Loading Admob Interstitial
        if (!admobId.contentEquals("0")) {
            interstitial = new com.google.android.gms.ads.InterstitialAd(context);
            interstitial.setAdUnitId(admobId);
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }

        // Loading Amazon Interstitial
        if (!amazonId.contentEquals("0")) {
            // If any step throws, amazonLoaded stays false, so showAmazon simply passes on to the
            // next network.
            try {
                AdRegistration.setAppKey(amazonId);
                amazonInterstitialAd = new InterstitialAd(context);
                AmazonAdListener amazonAdListener = new AmazonAdListener();
                amazonInterstitialAd.setListener(amazonAdListener);
                amazonInterstitialAd.loadAd();
            } catch (Exception e) {
                // Not used if issues loading
            }
        }

        // Loading Facebook Interstitial
        if (!facebookId.contentEquals("0")) {
            facebookInterstitial = new com.facebook.ads.InterstitialAd(context, facebookId);
            facebookInterstitial.setAdListener(facebookListener);
            facebookInterstitial.loadAd();
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Builds a default order, then applies up to three overrides, each replacing the whole list,
     * so the last match wins. For example, platform "1" with policy "Z" ends with Amazon first,
     * and policy "A" puts AdMob first whatever the platform.
     */
    private void setUpAdOrder() {
        adOrder = new ArrayList<>();

        if (!facebookId.contentEquals("0")) {
            adOrder.add("3");
        }
        if (!amazonId.contentEquals("0")) {
            adOrder.add("5");
        }
        if (!tapitId.contentEquals("0")) {
            adOrder.add("6");
        }
        if (!mobFox.contentEquals("0")) {
            adOrder.add("1");
        }
        if (!admobId.contentEquals("0")) {
            adOrder.add("2");
        }
        SharedPreferences prefs = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
        // The default "0" matches no override, so a missing preference keeps the default or
        // platform order.
        String ad_policy = prefs.getString("aap_ad_policy", "0");

        if (currentPlatform.contentEquals("1") || currentPlatform.contentEquals("7") || currentPlatform.contentEquals("8")
                || currentPlatform.contentEquals("9") || ad_policy.contentEquals("M")) {
            adOrder = new ArrayList<>();

            if (!tapitId.contentEquals("0")) {
                adOrder.add("6");
            }
            if (!mobFox.contentEquals("0")) {
                adOrder.add("1");
            }
            if (!facebookId.contentEquals("0")) {
                adOrder.add("3");
            }
            if (!amazonId.contentEquals("0")) {
                adOrder.add("5");
            }
            if (!admobId.contentEquals("0")) {
                adOrder.add("2");
            }
        }
        if (currentPlatform.contentEquals("3") || ad_policy.contentEquals("Z")) {
            // Special Ad Order
            adOrder = new ArrayList<>();
            if (!amazonId.contentEquals("0")) {
                adOrder.add("5");
            }
            if (!facebookId.contentEquals("0")) {
                adOrder.add("3");
            }
            if (!tapitId.contentEquals("0")) {
                adOrder.add("6");
            }
            if (!mobFox.contentEquals("0")) {
                adOrder.add("1");
            }
            if (!admobId.contentEquals("0")) {
                adOrder.add("2");
            }
        }
        if (ad_policy.contentEquals("A")) {
            // Special Ad Order
            adOrder = new ArrayList<>();
            if (!admobId.contentEquals("0")) {
                adOrder.add("2");
            }
            if (!amazonId.contentEquals("0")) {
                adOrder.add("5");
            }
            if (!facebookId.contentEquals("0")) {
                adOrder.add("3");
            }
            if (!tapitId.contentEquals("0")) {
                adOrder.add("6");
            }
            if (!mobFox.contentEquals("0")) {
                adOrder.add("1");
            }
        }
    }

    public void showInterstitial() {
        showNextInterstitial();
    }

    /**
     * Each call pops one code and dispatches it, and each show method that finds no loaded ad
     * calls back here. The recursion therefore walks down the list and stops at the first ad shown
     * or when the list is empty.
     */
    private void showNextInterstitial() {
        if (interstitialLoading != null) {
            interstitialLoading.dismiss();
            interstitialLoading = null;
        }

        // When the list is empty it is rebuilt only while showNoMessages is on. Otherwise later
        // calls find it still empty and show nothing.
        if (adOrder.size() == 0) {
            // No interstitial to display
            if (!randomRun) {
                if (showNoMessages) {
                    MessageWindow.showMessageAction(context, false, "0", "No Messages",
                            "There are currently no messages available from our sponsors.  " +
                                    "Please try back in a moment.", "Ok", "0");
                    // Reset Ad Order
                    setUpAdOrder();
                }
            }
        } else {
            // Still have interstitials to display
            String currentAd = adOrder.get(0);
            // Removing the entry before dispatch means each network is tried at most once per
            // list, which bounds the recursion.
            adOrder.remove(0);
            if (currentAd.contentEquals("1") ) {
                showMobfox();
            }
            // In a random run the AdMob entry is still removed, but no show method is called, so
            // this call ends without trying later networks.
            if (!randomRun && currentAd.contentEquals("2")) {
                showAdmob();
            }
            if (currentAd.contentEquals("3")) {
                showFacebook();
            }
            if (currentAd.contentEquals("5")) {
                showAmazon();
            }
            if (currentAd.contentEquals("6")) {
                showTapit();
            }
        }
    }

    private void showAdmob() {
        // isLoaded is only true once the request from onCreate has finished, so an early call
        // falls through to the next network.
        if (interstitial.isLoaded()) {
            interstitial.show();
            markInterstitialAsShown();
        } else {
            showNextInterstitial();
        }
    }

    private void showAmazon() {
        if (amazonLoaded) {
            amazonInterstitialAd.showAd();
            markInterstitialAsShown();
            // Cleared so the same Amazon ad is not shown twice.
            amazonLoaded = false;
        } else {
            showNextInterstitial();
        }
    }

    private void showMobfox() {
        // Has no ad of its own, so it always defers to the next code.
        showNextInterstitial();
    }

    private void showTapit() {
        if (tapitVideo.isLoaded()) {
            tapitVideo.show();
            markInterstitialAsShown();
        } else {
            showNextInterstitial();
        }
    }

    private void showFacebook() {
        if (facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.show();
            markInterstitialAsShown();
        } else {
            showNextInterstitial();
        }
    }

    public void setShowNoMessages(Boolean thisValue) {
        showNoMessages = thisValue;
    }

    /**
     * The cast floors values in [0, 99) to 0 through 98, and adding one gives 1 through 99. Values
     * 1 to 30 pass, so 30 of the 99 outcomes, about 30.3%, try an ad, and only while no ad has
     * been marked shown.
     */
    public void chanceToShowOneTimeNonAdmobInterstitial() {
        SharedPreferences prefs = context.getSharedPreferences("ih_prefs", Context.MODE_PRIVATE);
        boolean interstitialShown = prefs.getBoolean("interstitial_shown", false);
        if (!interstitialShown) {
            int number = (int) (Math.random() * 99) + 1;
            if (number <= 30) {
                // Set just for the synchronous call chain below and reset right after, so normal
                // showInterstitial calls behave as usual.
                randomRun = true;
                showNextInterstitial();
                randomRun = false;
            }
        }
    }

    /**
     * Sets the flag that disables the random chance, in the same "ih_prefs" file it reads from.
     * apply writes to disk in the background, while the in-memory value updates at once.
     */
    public void markInterstitialAsShown() {
        SharedPreferences prefs = context.getSharedPreferences("ih_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("interstitial_shown", true);
        editor.apply();
    }

    /**
     * Every callback is empty. Facebook readiness is checked through isAdLoaded in showFacebook
     * instead.
     */
    private InterstitialAdListener facebookListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
        }

        @Override
        public void onError(Ad ad, AdError adError) {
        }

        @Override
        public void onAdLoaded(Ad ad) {
        }

        @Override
        public void onAdClicked(Ad ad) {
        }
    };

    /**
     * Only logs load results. Readiness is checked through tapitVideo.isLoaded in showTapit.
     */
    private TapItVideoInterstitialAd.TapItVideoInterstitialAdListener tapitListener =
            new TapItVideoInterstitialAd.TapItVideoInterstitialAdListener() {
                @Override
                public void videoInterstitialDidLoad(TapItVideoInterstitialAd ad) {
                    Log.e("ApeAppsLibrary", "InterstitialHelper: Tapit loaded!");
                }

                @Override
                public void videoInterstitialDidClose(TapItVideoInterstitialAd ad) {
                }

                @Override
                public void videoInterstitialDidFail(TapItVideoInterstitialAd ad, String s) {
                    Log.e("ApeAppsLibrary", "InterstitialHelper: " + "No fill from Tapit!");
                }

                @Override
                public void videoInterstitialActionWillLeaveApplication(TapItVideoInterstitialAd ad) {
                }

            };

    /**
     * An inner class, so its callbacks write the enclosing helper's amazonLoaded flag directly.
     */
    class AmazonAdListener extends DefaultAdListener {
        @Override
        public void onAdLoaded(com.amazon.device.ads.Ad ad, AdProperties adProperties) {
            amazonLoaded = true;
        }

        @Override
        public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, com.amazon.device.ads.AdError adError) {
            amazonLoaded = false;
            Log.e("ApeAppsLibrary", "InterstitialHelper: " + "No fill from Amazon!");
        }

    }
}
