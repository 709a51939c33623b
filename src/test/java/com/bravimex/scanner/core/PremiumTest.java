/*
 * Drives the premium purchase paths of ScannerActivity under Robolectric. Each test clicks the
 * remove-ads button on a freshly launched activity and checks toasts, the ad layout, analytics
 * hits and the StandIn log. Resource qualifiers on some tests load other resource values, which
 * change the route the click takes or whether the button shows at all.
 */
package com.bravimex.scanner.core;

import static com.bravimex.scanner.core.LibraryTest.press;
import static com.bravimex.scanner.core.ScannerActivityTest.awaitHit;
import static com.bravimex.scanner.core.ScannerActivityTest.nextStartedActivity;
import static com.bravimex.scanner.core.ScannerActivityTest.quietHitsMark;
import static com.bravimex.scanner.core.ScannerActivityTest.standInLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.billing.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * JUnit builds a new instance for every test, so each test starts from its own launch; the
     * subscription test replaces it to check what a second launch restores.
     */
    private ScannerActivity activity = Device.launch().get();

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * One child means the ad view is in place; zero means the ads were removed.
     */
    private int ads() {
        return ((RelativeLayout) activity.findViewById(R.id.adLayout)).getChildCount();
    }

    @Test
    public void unpaidPurchaseChangesNothing() {
        assertEquals(View.VISIBLE, visibility(R.id.btn_remove_ads));
        activity.findViewById(R.id.btn_remove_ads).performClick();
        press("Gender Scanner", DialogInterface.BUTTON_POSITIVE);
        assertTrue(standInLog().contains("Google Play purchase of gender_scanner_premium: ended unpaid"));
        // No toast and one ad left show that the unpaid purchase granted nothing.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, ads());
    }

    @Test
    public void boughtSubscriptionRemovesTheAdsNowAndAtTheNextLaunch() throws InterruptedException {
        // Taken before buying, so the hits awaited below can only come from the purchase and not
        // from the launch.
        int mark = quietHitsMark();
        StoreBilling.markBought(activity, StoreBilling.GOOGLE_PLAY, activity.getString(R.string.gplay_sub_id));
        activity.findViewById(R.id.btn_remove_ads).performClick();
        press("Gender Scanner", DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ads());
        // Runs the main looper for 100 ms so that work posted by the purchase runs before the
        // analytics log is polled.
        Device.advance(activity, 100);
        // Both searches start from the same mark, so the two hits may be logged in either order.
        awaitHit(mark, "il1pi1nm=Gender Scanner Premium Upgrade");
        awaitHit(mark, "pa=purchase", "pr1nm=Gender Scanner Premium Upgrade", "ta=2");

        // Counted before the second launch; the same count after it shows that restoring premium
        // wrote nothing to the StandIn log.
        int standInLines = standInLog().size();
        activity = Device.launch().get();
        assertEquals(View.GONE, visibility(R.id.btn_remove_ads));
        assertEquals(View.GONE, visibility(R.id.ivFeatured));
        assertEquals(0, ads());
        assertEquals(standInLines, standInLog().size());
    }

    @Test
    @Config(qualifiers = "mcc903")
    public void amazonPurchaseGoesThroughAmazon() {
        // On this resource set the click needs no dialog: the bought Amazon SKU gives the thanks
        // toast at once.
        StoreBilling.markBought(activity, StoreBilling.AMAZON, activity.getString(R.string.amazon_premium_sku));
        activity.findViewById(R.id.btn_remove_ads).performClick();
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "mcc906")
    public void otherPlatformsPayThroughPayPal() {
        // Here the click starts a view Intent for a PayPal payment page rather than a store
        // purchase.
        activity.findViewById(R.id.btn_remove_ads).performClick();
        Intent payment = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        assertEquals("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=GENDERSCANNERPREMIUM", payment.getDataString());
    }

    @Test
    @Config(qualifiers = "mcc904")
    public void noGooglePlayProductHidesTheButtonAndNoFanMailHidesItsArea() {
        assertEquals(View.GONE, visibility(R.id.btn_remove_ads));
        assertEquals(View.GONE, visibility(R.id.btn_fanmail));
        assertEquals(View.GONE, visibility(R.id.settings_social_area));
    }

    @Test
    @Config(qualifiers = "mcc905")
    public void noAmazonProductHidesTheButton() {
        assertEquals(View.GONE, visibility(R.id.btn_remove_ads));
    }
}
