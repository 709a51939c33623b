/*
 * Robolectric tests of the library code through a launched ScannerActivity: theme colours, lock
 * mode, fan mail, the featured app, Amazon links, the rate and update prompts, and analytics hits.
 * Dialogs are checked through ShadowDialog counts and titles, started activities through
 * nextStartedActivity, and analytics through the hits that awaitHit and hitsSince read. Two tests
 * run under resource qualifiers; the one under mcc903 expects Amazon links.
 */
package com.bravimex.scanner.core;

import static com.bravimex.scanner.core.ScannerActivityTest.awaitHit;
import static com.bravimex.scanner.core.ScannerActivityTest.hitsSince;
import static com.bravimex.scanner.core.ScannerActivityTest.nextStartedActivity;
import static com.bravimex.scanner.core.ScannerActivityTest.quietHitsMark;
import static com.bravimex.scanner.core.ScannerActivityTest.scan;
import static com.bravimex.scanner.core.ScannerActivityTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.ThemeSetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The first launch of every test, which also counts toward the rate prompt.
     */
    private ScannerActivity activity = Device.launch().get();

    private static int dialogsShown() {
        return ShadowDialog.getShownDialogs().size();
    }

    /** Presses a button of the latest dialog, which must have that title. */
    static void press(String title, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as starting an activity,
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themeColourRules() {
        assertTrue(ThemeSetter.getForegroundDark("#eeeeee"));
        // "#111111" gives 17 and "#2196F3" about 125.6, both under 160.
        assertFalse(ThemeSetter.getForegroundDark("#111111"));
        assertFalse(ThemeSetter.getForegroundDark("#2196F3"));
        assertFalse(ThemeSetter.getForegroundDark("#33000000"));
        assertEquals("#FF1A78C2", ThemeSetter.darkenColor("#2196F3"));
        // Black darkens to black and alpha 0x33 is kept, so the colour parses back unchanged.
        assertEquals(Color.parseColor("#33000000"), Color.parseColor(ThemeSetter.darkenColor("#33000000")));
    }

    @Test
    @Config(qualifiers = "mcc901")
    public void lockModeWarnsOnceLocksAndUnlocks() {
        // In lock mode the unlock instruction shows as a toast at launch.
        assertEquals(activity.getString(R.string.unlock_instruction), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.editText1)).setText("Locked answer");
        // The settings button shows the lock warning and hides settings, menu and the settings
        // bar.
        activity.findViewById(R.id.ivSettings).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(warning).getTitle().toString());
        assertEquals(activity.getString(R.string.lockdown_warning), shadowOf(warning).getMessage().toString());
        assertEquals(activity.getString(R.string.lockdown_accept), warning.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ivSettings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivMenu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settingsBar).getVisibility());

        // The menu key is consumed, yet half a second later the drawer is still closed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        Device.advance(activity, 500);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
        // While locked, a scan shows the text typed into editText1 followed by the rescan message.
        scan(activity);
        assertEquals("Locked answer\n" + activity.getString(R.string.rescan_message), status(activity));

        // After a long press on imPower, a scan shows the results text, and 1300 ms later the
        // activity is finishing.
        activity.findViewById(R.id.imPower).performLongClick();
        scan(activity);
        assertEquals(activity.getString(R.string.results_post), status(activity));
        Device.advance(activity, 1300);
        assertTrue(activity.isFinishing());

        // On the next launch, pressing settings must not add a dialog, so the warning shows only
        // once.
        int shown = dialogsShown();
        activity = Device.launch().get();
        activity.findViewById(R.id.ivSettings).performClick();
        assertEquals(shown, dialogsShown());
    }

    @Test
    public void fanMailIsWrittenToTheMaker() {
        activity.findViewById(R.id.btn_fanmail).performClick();
        Intent mail = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.fanmail_address), mail.getDataString());
        // The subject carries the app's label.
        assertEquals("Fan Mail: Gender Scanner", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void featuredAppTapOpensItsStorePage() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivFeatured).getVisibility());
        activity.findViewById(R.id.ivFeatured).performClick();
        // The featured link is the Play prefix followed by the ape_market_id string.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getString(R.string.ape_market_id),
                nextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "mcc903")
    public void amazonBuildLinksToAmazon() throws InterruptedException {
        activity.findViewById(R.id.btn_share_app).performClick();
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=com.bravimex.scanner.gender",
                nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The install hit names the store as its action under the category "Install".
        awaitHit(0, "ea=Amazon Appstore, ec=Install");
    }

    @Test
    public void ratePromptCountsLaunchesAndTakesEachAnswer() {
        // Together with the test's first launch, these are launches 2 to 4, all under the
        // threshold of 5.
        for (int launch = 2; launch <= 4; launch++) {
            Device.launch();
        }
        assertEquals(0, dialogsShown());
        // Launch 5 asks, and "Later" moves the threshold to 10.
        activity = Device.launch().get();
        press("Rate Gender Scanner", DialogInterface.BUTTON_NEUTRAL);

        ApeAppsPromotion promotion = ((ScannerApplication) activity.getApplication()).getApeAppsPromotion();
        // Calls for launches 6 to 9 stay under 10, so there is still one dialog; the call for
        // launch 10 asks again.
        for (int launch = 6; launch <= 9; launch++) {
            promotion.presentRateIfTime(activity);
        }
        assertEquals(1, dialogsShown());
        promotion.presentRateIfTime(activity);
        press("Rate Gender Scanner", DialogInterface.BUTTON_POSITIVE);
        assertEquals(promotion.getShareURL(), nextStartedActivity().getDataString());
        // After "Rate Now", ten more launches ask nothing.
        for (int launch = 11; launch <= 20; launch++) {
            promotion.presentRateIfTime(activity);
        }
        assertEquals(2, dialogsShown());

        // Clearing the preferences and storing 4 launches makes the next call launch 5, with the
        // default threshold back in force.
        activity.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE).edit().clear().putInt("aap_launches", 4).commit();
        promotion.presentRateIfTime(activity);
        // "No Thanks" ends the prompts without opening anything, which assertNull confirms after
        // ten more launches.
        press("Rate Gender Scanner", DialogInterface.BUTTON_NEGATIVE);
        for (int launch = 6; launch <= 15; launch++) {
            promotion.presentRateIfTime(activity);
        }
        assertEquals(3, dialogsShown());
        assertNull(nextStartedActivity());
    }

    @Test
    public void updatePromptOnlyForANewerVersion() {
        // Stored 12 shows nothing and stored 13 shows the prompt, which means the installed
        // version code is 12.
        activity.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE).edit().putInt("aap_latest_version", 12).commit();
        Device.launch();
        assertEquals(0, dialogsShown());
        activity.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE).edit().putInt("aap_latest_version", 13).commit();
        Device.launch();
        press("Update Available", DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.bravimex.scanner.gender", nextStartedActivity().getDataString());
    }

    @Test
    public void launchAndMenuHitsReachAnalytics() throws InterruptedException {
        // The first launch sends the install hit and two screen views, each on its own tracker ID.
        awaitHit(0, "ea=Google Play, ec=Install");
        awaitHit(0, "cd=Scanner Core v4.0 for Android", "tid=UA-00000000-1");
        awaitHit(0, "cd=Gender Scanner", "tid=UA-00000000-2");
        // Hits are counted from this mark on.
        int mark = quietHitsMark();
        activity = Device.launch().get();
        activity.findViewById(R.id.btn_show_interstitial).performClick();
        Device.advance(activity, 100);
        // The sponsor button sends an Interstitial event with the action Requested and the app's
        // name as its label.
        awaitHit(mark, "ea=Requested, ec=Interstitial, el=Gender Scanner");
        // The second launch finds the ah_prefs flag set and sends no install hit.
        assertEquals("the install is tracked once", 0, hitsSince(mark).stream().filter(hit -> hit.contains("ec=Install")).count());
    }
}
