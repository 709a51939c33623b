/*
 * launch sets Robolectric's global switches and permissions before building the activity, because
 * the activity reads them as it is created, and it answers the speech engine only after setup has
 * created one. advance, touch and draw then play time, fingers and the screen; advance alternates
 * short looper runs with draw so that animations move by clock time.
 */
package com.bravimex.scanner.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The device's part, with Robolectric as the host: it launches the app from its manifest, gives
 * MediaPlayer its media, grants the manifest's permissions, keeps analytics on dry run so that no
 * hit leaves the machine, tells the app when its speech engine is ready, and draws the window every
 * frame while time passes, which runs view animations and settles the drawer.
 */
public class Device {
    private static final long FRAME_MS = 16;

    public static ActivityController<ScannerActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowView.setUseRealViewAnimations(true);
        // Every media source reports a 100 ms duration and no preparation delay, so players made
        // by the app can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        try {
            // Grants all permissions requested in the app's manifest; NameNotFoundException is
            // rethrown unchecked.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        GoogleAnalytics.getInstance(app).setDryRun(true);
        // setup drives the activity through create, start and resume and makes it visible, so
        // views are laid out before the first draw.
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).setup();
        speechEngineReady();
        return controller;
    }

    /** As a bound speech engine does: answers the last one created. */
    public static void speechEngineReady() {
        // Needs a TextToSpeech to exist; with none, engine is null and the next line throws.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Lets time pass, drawing a frame every 16 ms or so (a frame may move the clock too). */
    public static void advance(Activity activity, long millis) {
        // The end is fixed first, so a frame that moves the clock itself shortens the wait rather
        // than lengthening it; 40 ms runs as steps of 16, 16 and 8 ms, each followed by a draw.
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MS, end - SystemClock.uptimeMillis())));
            draw(activity);
        }
    }

    public static Bitmap draw(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // Sized to the laid-out window, which must have a non-zero width and height for
        // createBitmap.
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // As the view root does before each frame: view animations read this time.
        ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        window.draw(new Canvas(frame));
        return frame;
    }

    /** A finger event on the view, at its centre, or off it for ACTION_MOVE. */
    public static void touch(View view, int action) {
        // For a view 100 px wide, a move lands at x 200, off the view, and the other actions at x
        // 50.
        float x = action == MotionEvent.ACTION_MOVE ? view.getWidth() * 2 : view.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
