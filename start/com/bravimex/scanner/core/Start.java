/*
 * Runs as a single Robolectric test driven by system properties: it launches the app, then plays
 * and reports each step. play maps a step to Device calls, view resolves ID names by reflection on
 * R.id, and click falls back to the latest alert dialog's buttons. report prints only what
 * appeared since the last report, keeping three counters as positions in Robolectric's toast
 * count, its shown-dialog list and its log list.
 */
package com.bravimex.scanner.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as Android does, from its manifest, and plays the steps of the system property
 * "steps" on its screen, separated by ";":
 * down|up|off VIEW (finger down on, up from, moved off a view), click VIEW|TEXT (a view, or a
 * dialog button by its text), longclick VIEW, key MENU|BACK, type VIEW TEXT, rotate, wait MS.
 * VIEW is an ID name from the layout. After each step it prints what the screen shows. With the
 * system property "png" it saves the screen to that file at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Only log lines with these tags are printed.
     */
    private static final List<String> LOG_TAGS = Arrays.asList("ApeAppsLibrary", "StandIn", "GAv4");

    private ActivityController<ScannerActivity> controller;
    private int toastsSeen;
    private int dialogsSeen;
    private int logsSeen;

    @Test
    public void start() throws Exception {
        controller = Device.launch();
        report("launch");
        // An unset property gives one empty step, which is skipped as blank; at most three parts
        // are split off, so the text of a type step keeps its spaces.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                play(step.trim().split(" ", 3));
                report(step.trim());
            }
        }
        String png = System.getProperty("png");
        if (png != null) {
            // PNG is lossless, so the quality of 100 is ignored; the frame is drawn fresh from the
            // final screen.
            try (FileOutputStream out = new FileOutputStream(png)) {
                Device.draw(controller.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png);
        }
    }

    private void play(String[] step) throws Exception {
        ScannerActivity activity = controller.get();
        switch (step[0]) {
            case "down":
                Device.touch(view(step[1]), MotionEvent.ACTION_DOWN);
                break;
            case "up":
                Device.touch(view(step[1]), MotionEvent.ACTION_UP);
                break;
            case "off":
                Device.touch(view(step[1]), MotionEvent.ACTION_MOVE);
                break;
            case "click":
                // The limit of three parts puts a button text's first word in the second part and
                // the rest in the third; joining them gives the whole text back.
                click(step.length > 2 ? step[1] + " " + step[2] : step[1]);
                break;
            case "longclick":
                view(step[1]).performLongClick();
                break;
            case "key":
                // The key name gets the KEYCODE_ prefix, so "MENU" becomes KEYCODE_MENU.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + step[1]);
                // Down and up both go through dispatchKeyEvent, as a real key press reaches the
                // activity.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "type":
                ((EditText) view(step[1])).append(step[2]);
                break;
            case "rotate":
                controller.recreate();
                // Recreation makes a new speech engine, which must be answered again as at launch.
                Device.speechEngineReady();
                break;
            case "wait":
                Device.advance(activity, Long.parseLong(step[1]));
                // wait returns here so that it does not add the 16 ms frame that follows every
                // other step.
                return;
            default:
                throw new IllegalArgumentException("unknown step: " + step[0]);
        }
        // The activity is read again because a rotate step replaced it; one frame lets posted work
        // and animations begin before the report.
        Device.advance(controller.get(), 16);
    }

    private View view(String idName) throws Exception {
        // An unknown name throws NoSuchFieldException; click takes it as a dialog button text, and
        // the other steps let it fail the run.
        return controller.get().findViewById(R.id.class.getField(idName).getInt(null));
    }

    private void click(String target) throws Exception {
        try {
            view(target).performClick();
        } catch (NoSuchFieldException notAnId) {
            // Only the latest alert dialog is searched, positive, neutral and negative in turn,
            // for a button whose text equals the target exactly.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog == null ? null : dialog.getButton(which);
                if (button != null && target.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
            throw new IllegalArgumentException("no view or dialog button: " + target);
        }
    }

    private void report(String step) {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== " + step);
        // Newlines become " / " so the screen text fits on one line.
        System.out.println("  screen: " + ((TextView) controller.get().findViewById(R.id.textView1)).getText().toString().replace("\n", " / "));
        if (((DrawerLayout) controller.get().findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END)) {
            System.out.println("  menu drawer: open");
        }
        if (controller.get().isFinishing()) {
            System.out.println("  app: closing");
        }
        // Only the latest toast text is printed, so if a step shows two toasts, only one is
        // reported.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Every new dialog moves the counter, alert or not, so it stays a position in the shown
        // list.
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            if (dialogs.get(dialogsSeen) instanceof AlertDialog) {
                AlertDialog dialog = (AlertDialog) dialogs.get(dialogsSeen);
                StringBuilder buttons = new StringBuilder();
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    // Only visible buttons are listed.
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        buttons.append(" [").append(button.getText()).append("]");
                    }
                }
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " |" + buttons);
            }
        }
        // Drains the queue of started activities so each Intent is printed once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("  intent: " + intent.getAction() + " " + intent.getDataString() + " text=" + intent.getStringExtra(Intent.EXTRA_TEXT)
                    + " subject=" + intent.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // The counter walks all logs, not only the chosen tags, so it stays aligned with the full
        // list.
        for (; logsSeen < logs.size(); logsSeen++) {
            if (LOG_TAGS.contains(logs.get(logsSeen).tag)) {
                System.out.println("  log " + logs.get(logsSeen).tag + ": " + logs.get(logsSeen).msg);
            }
        }
    }
}
