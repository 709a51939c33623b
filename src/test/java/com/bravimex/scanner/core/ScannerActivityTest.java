/*
 * Exercises ScannerActivity through Device: a finger held on rlPics starts a timed sweep, its lift
 * gives a result in the main text view, and drawer settings are saved to the "prefs" preferences
 * and restored on launch. The static helpers are shared with other test classes; the analytics
 * ones read Google Analytics' dry-run lines under the GAv4 tag, which a worker thread writes, so
 * they poll with real sleeps instead of advancing the looper.
 */
package com.bravimex.scanner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    /**
     * New for every test: controller is kept for lifecycle calls and recreation, and activity is
     * reassigned whenever a relaunch makes a new one.
     */
    private ActivityController<ScannerActivity> controller = Device.launch();
    private ScannerActivity activity = controller.get();

    static String status(ScannerActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    /** A finger held through the sweep, then lifted, and the wait for the result. */
    static void scan(ScannerActivity activity) {
        // A 2500 ms hold outlasts the default sweep, which shows the calculating message by then,
        // and 2100 ms after the lift is long enough for the result to appear.
        View plate = activity.findViewById(R.id.rlPics);
        Device.touch(plate, MotionEvent.ACTION_DOWN);
        Device.advance(activity, 2500);
        Device.touch(plate, MotionEvent.ACTION_UP);
        Device.advance(activity, 2100);
    }

    /**
     * Takes the next Intent from Robolectric's queue of started activities, or null when none is
     * left, so each call sees each Intent once.
     */
    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * What Google Analytics would have sent, on its dry run, from its log line number "from" on.
     * Its worker thread logs each hit a moment after the app sends it.
     */
    static List<String> hitsSince(int from) {
        List<String> hits = new ArrayList<>();
        // from must not exceed the log size, which holds for a count taken earlier by
        // quietHitsMark.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GAv4");
        for (ShadowLog.LogItem item : logs.subList(from, logs.size())) {
            if (item.msg.startsWith("Dry run enabled. Would have sent hit")) {
                hits.add(item.msg);
            }
        }
        return hits;
    }

    /** Waits for a hit since log line "from" that holds all the parts. */
    static String awaitHit(int from, String... parts) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, because the hit is logged
        // on another thread; on failure the message lists every hit seen since the mark.
        for (int tries = 0; tries < 500; tries++) {
            for (String hit : hitsSince(from)) {
                // All parts must occur in the same hit, in any order and anywhere in it.
                if (Arrays.stream(parts).allMatch(hit::contains)) {
                    return hit;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no hit with " + Arrays.toString(parts) + " in " + hitsSince(from));
    }

    /** Waits until Google Analytics has logged what earlier steps sent; gives its log line count. */
    static int quietHitsMark() throws InterruptedException {
        int lines;
        // Loops until the line count is the same before and after a 200 ms sleep, so each call
        // takes at least 200 ms; hits logged later fall after the returned mark.
        do {
            lines = ShadowLog.getLogsForTag("GAv4").size();
            Thread.sleep(200);
        } while (lines != ShadowLog.getLogsForTag("GAv4").size());
        return lines;
    }

    /** The log lines of the stand-ins. */
    static List<String> standInLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StandIn")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private int imageOf(int id) {
        // Compares buttons by the drawable resource each image was created from, which tells the
        // on and off images apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void relaunch() {
        controller = Device.launch();
        activity = controller.get();
    }

    @Test
    public void launchRestoresSavedChoices() {
        assertEquals(activity.getString(R.string.instruction_string), status(activity));
        prefs().edit().putInt("user_theme", 5).putInt("user_speed", 7).putBoolean("user_tts", true)
                .putString("user_custom", "Hello").commit();
        relaunch();
        // Theme 5 gives the light background with dark text, the only theme whose text is not
        // white.
        assertEquals(Color.parseColor("#eeeeee"), ((ColorDrawable) activity.findViewById(R.id.rl_color_wrapper).getBackground()).getColor());
        assertEquals(Color.parseColor("#424242"), ((TextView) activity.findViewById(R.id.textView1)).getCurrentTextColor());
        assertEquals(R.drawable.btn_slow_on, imageOf(R.id.btn_setting_speed_slow));
        assertEquals(R.drawable.btn_medium_off, imageOf(R.id.btn_setting_speed_medium));
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.cb_speak_results)).isChecked());
        assertEquals("Hello", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());
    }

    @Test
    public void scanSweepsThenShowsAResultInRange() {
        Device.touch(activity.findViewById(R.id.rlPics), MotionEvent.ACTION_DOWN);
        // 300 ms into the hold the sweep is running: progress message, vibration and the scan bar.
        Device.advance(activity, 300);
        assertEquals(activity.getString(R.string.progress_message), status(activity));
        assertTrue(vibrating());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlScanBar).getVisibility());
        // At 2500 ms the sweep is over and the vibration has stopped, though the finger is still
        // down.
        Device.advance(activity, 2200);
        assertEquals(activity.getString(R.string.calculating_message), status(activity));
        assertFalse(vibrating());
        Device.touch(activity.findViewById(R.id.rlPics), MotionEvent.ACTION_UP);
        Device.advance(activity, 2100);
        // The dot does not match a newline, so the third group is exactly the line after the
        // result.
        Matcher result = Pattern.compile("Result: (Male|Female)\\. (\\d+)% certain\n(.*)").matcher(status(activity));
        assertTrue(status(activity), result.matches());
        int certainty = Integer.parseInt(result.group(2));
        assertTrue(certainty >= 70 && certainty <= 99);
        assertEquals(activity.getString(R.string.rescan_message), result.group(3));
    }

    @Test
    @Config(qualifiers = "mcc902")
    public void resultPadsZeroesAndJoinsSuffixes() {
        scan(activity);
        // With this qualifier the result reads like "Weight: 07lbs 05! red", with one-digit
        // numbers padded to two by a zero and a space before the newline.
        assertTrue(status(activity), status(activity).matches("Weight: 0[1-9]lbs 05! (red|blue) \n.*"));
    }

    @Test
    public void liftOrMoveOffDuringTheSweepAborts() throws ReflectiveOperationException {
        View plate = activity.findViewById(R.id.rlPics);
        Device.touch(plate, MotionEvent.ACTION_DOWN);
        // A lift 500 ms in, long before the default sweep ends, aborts it.
        Device.advance(activity, 500);
        Device.touch(plate, MotionEvent.ACTION_UP);
        Device.advance(activity, 5000);
        assertEquals(activity.getString(R.string.abort_message), status(activity));
        assertFalse(vibrating());
        // Reads the private player field by name, so renaming it breaks this test; the player held
        // after the abort is kept to check that it is ended when the next hold begins.
        java.lang.reflect.Field mp = ScannerActivity.class.getDeclaredField("mp");
        mp.setAccessible(true);
        MediaPlayer errorSound = (MediaPlayer) mp.get(activity);

        Device.touch(plate, MotionEvent.ACTION_DOWN);
        Device.advance(activity, 500);
        assertEquals(activity.getString(R.string.progress_message), status(activity));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(errorSound).getState());
        // ACTION_MOVE is sent at twice the view's width, outside it, which aborts like a lift.
        Device.touch(plate, MotionEvent.ACTION_MOVE);
        Device.advance(activity, 5000);
        assertEquals(activity.getString(R.string.abort_message), status(activity));
        // Destroying the activity must end whatever player the field holds by then.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) mp.get(activity)).getState());
    }

    @Test
    public void customResponseIsSavedAndReplacesTheResult() {
        ((EditText) activity.findViewById(R.id.editText1)).setText("You are a star");
        // Setting the text alone saves it; no other action is needed.
        assertEquals("You are a star", prefs().getString("user_custom", ""));
        scan(activity);
        // The custom text replaces the whole result line, and the rescan line is kept after it.
        assertEquals("You are a star\n" + activity.getString(R.string.rescan_message), status(activity));
    }

    @Test
    public void slowSpeedIsSavedLitAndLengthensTheSweep() {
        activity.findViewById(R.id.btn_setting_speed_slow).performClick();
        assertEquals(7, prefs().getInt("user_speed", 0));
        assertEquals(R.drawable.btn_slow_on, imageOf(R.id.btn_setting_speed_slow));
        assertEquals(R.drawable.btn_medium_off, imageOf(R.id.btn_setting_speed_medium));
        Device.touch(activity.findViewById(R.id.rlPics), MotionEvent.ACTION_DOWN);
        // At 3500 ms the slow sweep is still running where the default one would be calculating,
        // and by 4500 ms it has ended.
        Device.advance(activity, 3500);
        assertEquals(activity.getString(R.string.progress_message), status(activity));
        Device.advance(activity, 1000);
        assertEquals(activity.getString(R.string.calculating_message), status(activity));
    }

    @Test
    public void spokenResultsSpellOutUnits() {
        activity.findViewById(R.id.cb_speak_results).performClick();
        assertTrue(prefs().getBoolean("user_tts", false));
        ((EditText) activity.findViewById(R.id.editText1)).setText("150lbs 8oz");
        scan(activity);
        // The last engine created is the one the launch made ready, which is the activity's.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("150 pounds 8 ounces", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void themeButtonCyclesThemesWithReadableText() {
        String[] colours = {"#2196F3", "#111111", "#666666", "#64574A", "#444444", "#eeeeee", "#33000000"};
        for (int i = 1; i <= 7; i++) {
            activity.findViewById(R.id.btn_change_theme).performClick();
            // Starting from theme 0, the first click gives 1 and the seventh wraps back to 0, so
            // all seven themes are seen.
            int theme = i % 7;
            assertEquals(theme, prefs().getInt("user_theme", -1));
            assertEquals(Color.parseColor(colours[theme]), ((ColorDrawable) activity.findViewById(R.id.rl_color_wrapper).getBackground()).getColor());
            int text = ((TextView) activity.findViewById(R.id.textView1)).getCurrentTextColor();
            assertEquals(theme == 5 ? Color.parseColor("#424242") : Color.WHITE, text);
        }
    }

    @Test
    public void resultIsSharedOnlyOnceThereIsOne() {
        activity.findViewById(R.id.textView1).performClick();
        assertNull(nextStartedActivity());
        scan(activity);
        activity.findViewById(R.id.textView1).performClick();
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the first result line in quotes, a blank line, then the store link.
        String result = status(activity).split("\n")[0];
        assertEquals("\"" + result + "\"\n\nhttps://play.google.com/store/apps/details?id=com.bravimex.scanner.gender",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareButtonSendsTheStoreLink() {
        activity.findViewById(R.id.btn_share_app).performClick();
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.bravimex.scanner.gender", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void socialLinkOpensAndZeroHidesIt() {
        // With the default resources the gplus button stays hidden while facebook opens its link.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_social_gplus).getVisibility());
        activity.findViewById(R.id.btn_social_facebook).performClick();
        Intent open = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(activity.getString(R.string.social_link_facebook), open.getDataString());
    }

    @Test
    public void menuDrawerFollowsMenuButtonAndKeys() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.ivMenu).performClick();
        // Each 500 ms wait lets the drawer's slide run to its end through Device's frames.
        Device.advance(activity, 500);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        // MENU toggles the drawer and is reported as handled; BACK then closes it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        Device.advance(activity, 500);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Device.advance(activity, 500);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Device.advance(activity, 500);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
    }

    @Test
    public void recreationKeepsTheResult() {
        scan(activity);
        String result = status(activity);
        // Recreation builds a new activity, read through the controller, which must show the same
        // result.
        controller.recreate();
        assertEquals(result, status(controller.get()));
    }

    @Test
    public void pauseStopsTheVibration() {
        Device.touch(activity.findViewById(R.id.rlPics), MotionEvent.ACTION_DOWN);
        Device.advance(activity, 300);
        assertTrue(vibrating());
        controller.pause();
        assertFalse(vibrating());
    }
}
