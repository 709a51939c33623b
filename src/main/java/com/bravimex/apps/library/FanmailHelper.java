/*
 * Opens a mail draft to the fanmail_address string, with a subject that names the app.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Lets the user write to the app's maker through the mail app.
 */
public class FanmailHelper {

    public static void PresentFanmail(Activity activity, String appName) {
        // ACTION_SENDTO with a mailto: URI is answered by mail apps only.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.fanmail_address)));
        mail.putExtra(Intent.EXTRA_SUBJECT, "Fan Mail: " + appName);
        activity.startActivity(mail);
    }
}
