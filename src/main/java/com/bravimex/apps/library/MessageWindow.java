/*
 * Static dialog helpers that need no instance. showMessageAction builds the dialog, and
 * showStringMessageOnlyOnce puts it behind a preferences flag.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Simple message dialogs. As elsewhere in this library, "0" switches an option off.
 */
public class MessageWindow {

    /**
     * Shows a dialog with the title, message and a button that closes it. When actionURL and
     * actionButton are both set, a second button named actionButton opens actionURL.
     */
    public static void showMessageAction(final Context context, boolean cancelable, final String actionURL,
                                         String title, String message, String button, String actionButton) {
        // The positive button has no listener, so it only dismisses. cancelable decides whether
        // back and touches outside the dialog also close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(button, null);
        // If either value is "0", the dialog keeps its single button.
        if (!actionURL.contentEquals("0") && !actionButton.contentEquals("0")) {
            builder.setNeutralButton(actionButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionURL)));
                }
            });
        }
        builder.show();
    }

    /**
     * Shows the message the first time only: the key is kept as shown in the named preferences.
     */
    public static void showStringMessageOnlyOnce(Activity activity, String title, String message,
                                                 String prefsName, String key, String button) {
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(key, false)) {
            // The key is written before the dialog shows, so the message counts as shown even if
            // it is closed at once. Each key in each preferences file is tracked separately.
            prefs.edit().putBoolean(key, true).apply();
            showMessageAction(activity, true, "0", title, message, button, "0");
        }
    }
}
