/*
 * Robolectric tests of the ad helpers on a launched ScannerActivity: the banner, the interstitial
 * queue behind the sponsor button, its order by platform and ad policy, and the one-time chance.
 * Shown interstitials are read from the lines of standInLog. That log builds up through a test, so
 * the helpers compare counts taken before and after. Interstitial state lives in the "ih_prefs"
 * preferences and the ad policy in "aap_prefs".
 */
package com.bravimex.scanner.core;

import static com.bravimex.scanner.core.ScannerActivityTest.scan;
import static com.bravimex.scanner.core.ScannerActivityTest.standInLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.ThemeSetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Each test gets a freshly launched activity through Device.launch.
     */
    private ScannerActivity activity = Device.launch().get();

    private SharedPreferences interstitialPrefs() {
        return activity.getSharedPreferences("ih_prefs", Context.MODE_PRIVATE);
    }

    /** The networks whose interstitials were shown, in order. */
    private static List<String> shown() {
        List<String> networks = new ArrayList<>();
        for (String line : standInLog()) {
            if (line.contains("interstitial shown")) {
                // The network name is the first word of a line such as "Facebook interstitial
                // shown".
                networks.add(line.split(" ")[0]);
            }
        }
        return networks;
    }

    /** All the networks' interstitials on a helper for that platform and ad policy, shown one by one. */
    private List<String> order(String platform, String policy) {
        // commit writes at once, so the helper built next reads this policy.
        activity.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE).edit().putString("aap_ad_policy", policy).commit();
        // All four network IDs are set, so the four calls below walk the whole queue.
        InterstitialHelper helper = new InterstitialHelper(activity, platform, "0", "admob", "amazon", "facebook", "tapit");
        helper.onCreate();
        // The sublist cuts off shows logged before this helper, whether by the activity or by
        // earlier calls.
        int before = shown().size();
        for (int i = 0; i < 4; i++) {
            helper.showInterstitial();
        }
        return shown().subList(before, shown().size());
    }

    @Test
    public void bannerShowsOnTheBlendColour() {
        RelativeLayout adLayout = activity.findViewById(R.id.adLayout);
        // The layout must carry darkenColor("#2196F3"), not the theme colour itself.
        assertEquals(Color.parseColor(ThemeSetter.darkenColor("#2196F3")), ((ColorDrawable) adLayout.getBackground()).getColor());
        assertEquals(1, adLayout.getChildCount());
        // Only the AdMob banner is added, because showBannerAndBlend picks the first ID that isn't
        // "0".
        assertEquals("AdMob banner", ((TextView) adLayout.getChildAt(0)).getText().toString());
    }

    @Test
    public void sponsorButtonWalksTheQueueThenSaysNoMessagesAndStartsAgain() {
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.btn_show_interstitial).performClick();
        }
        // Four presses show each network once, in this order, with no dialog in between.
        assertEquals(Arrays.asList("Facebook", "Amazon", "TapIt", "AdMob"), shown());
        assertTrue(interstitialPrefs().getBoolean("interstitial_shown", false));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // With the queue used up, the fifth press shows "No Messages". The sixth adds a second
        // dialog and no ad.
        activity.findViewById(R.id.btn_show_interstitial).performClick();
        assertEquals("No Messages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        activity.findViewById(R.id.btn_show_interstitial).performClick();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(4, shown().size());
    }

    @Test
    public void queueOrderFollowsPlatformAndAdPolicy() {
        List<String> manyFirst = Arrays.asList("TapIt", "Facebook", "Amazon", "AdMob");
        List<String> amazonFirst = Arrays.asList("Amazon", "Facebook", "TapIt", "AdMob");
        // The policy outranks the platform. With "Z", platforms "2" and "9" get the Amazon order
        // that "3" gets under "0", and "A" moves AdMob from last to first.
        assertEquals(manyFirst, order("1", "0"));
        assertEquals(manyFirst, order("2", "M"));
        assertEquals(amazonFirst, order("3", "0"));
        assertEquals(amazonFirst, order("2", "Z"));
        assertEquals(amazonFirst, order("9", "Z"));
        assertEquals(Arrays.asList("AdMob", "Amazon", "Facebook", "TapIt"), order("3", "A"));
    }

    @Test
    public void oneTimeChanceSkipsAdMobAndEndsOnceAnAdIsShown() {
        InterstitialHelper admobOnly = new InterstitialHelper(activity, "2", "0", "admob", "0", "0", "0");
        admobOnly.onCreate();
        for (int i = 0; i < 50; i++) {
            // With only AdMob configured, no chance ever shows an ad, and the shown flag stays
            // unset.
            admobOnly.chanceToShowOneTimeNonAdmobInterstitial();
        }
        assertEquals(0, shown().size());
        assertFalse(interstitialPrefs().getBoolean("interstitial_shown", false));

        // Through the app: a chance half a second after each result, until an ad has been shown.
        for (int scans = 0; scans < 40 && shown().isEmpty(); scans++) {
            scan(activity);
        }
        assertEquals(Arrays.asList("Facebook"), shown());
        // A new helper still shows nothing, so the end of the chances outlasts the helper that
        // showed the ad.
        InterstitialHelper another = new InterstitialHelper(activity, "2", "0", "0", "0", "facebook", "0");
        another.onCreate();
        for (int i = 0; i < 50; i++) {
            another.chanceToShowOneTimeNonAdmobInterstitial();
        }
        assertEquals(1, shown().size());
    }
}
