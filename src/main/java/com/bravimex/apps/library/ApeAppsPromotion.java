/*
 * Answers store questions from the platform code given at construction and shows two dialogs on an
 * Activity. presentRateIfTime counts launches and compares the count with a stored threshold, so
 * it must be called once per launch. updateReady and presentUpdate are separate calls; the caller
 * checks the first before showing the second. Both dialogs open getShareURL, which joins the store
 * prefix with this package's name.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * The app's place on its store: store names and links, and the rate and update prompts. The
 * platform codes are "2" Google Play and "3" Amazon Appstore. The prompts keep their state in the
 * "aap_prefs" preferences, where the latest version code, aap_latest_version, is written from
 * outside this class.
 */
public class ApeAppsPromotion {
    /** Launches before the first rate prompt, and between "Later" and the next one. */
    private static final int LAUNCHES_BETWEEN_PROMPTS = 5;

    private Context context;
    private String platform;

    public ApeAppsPromotion(Context thisContext, String currentPlatform) {
        context = thisContext;
        platform = currentPlatform;
    }

    public String getPlatform() {
        return platform;
    }

    public String getMarketName() {
        // Only "3" picks Amazon. Any other code, "2" or not, falls to Google Play, and
        // getFeaturePrefix follows the same rule.
        if (platform.contentEquals("3")) {
            return "Amazon Appstore";
        }
        return "Google Play";
    }

    /**
     * The store's web link prefix for an app; an app's ID completes it.
     */
    public String getFeaturePrefix() {
        if (platform.contentEquals("3")) {
            return "https://www.amazon.com/gp/mas/dl/android?p=";
        }
        return "https://play.google.com/store/apps/details?id=";
    }

    public String getShareURL() {
        return getFeaturePrefix() + context.getPackageName();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
    }

    private String getAppName() {
        // The app's label as the launcher shows it, used in the text of both dialogs.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private void openStorePage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getShareURL())));
    }

    /**
     * Counts this launch and asks for a rating once enough launches have passed. "Later" asks
     * again some launches on; "Rate Now" and "No Thanks" end the prompts.
     */
    public void presentRateIfTime(final Activity activity) {
        final SharedPreferences prefs = getPrefs();
        // The launch is counted and stored before any check, so launches keep counting after the
        // prompts have ended.
        final int launches = prefs.getInt("aap_launches", 0) + 1;
        prefs.edit().putInt("aap_launches", launches).apply();
        // With nothing stored the threshold is 5: launches 1 to 4 return and launch 5 asks. After
        // "Later" on launch 5 the threshold becomes 10, so launches 6 to 9 return and launch 10
        // asks again.
        if (prefs.getBoolean("aap_rate_done", false) || launches < prefs.getInt("aap_rate_at", LAUNCHES_BETWEEN_PROMPTS)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate " + getAppName())
                .setMessage("If you enjoy " + getAppName() + ", please take a moment to rate it on " + getMarketName() + ".")
                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("aap_rate_done", true).apply();
                        openStorePage(activity);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // launches is the count captured when the dialog was built, not the count
                        // at the click.
                        prefs.edit().putInt("aap_rate_at", launches + LAUNCHES_BETWEEN_PROMPTS).apply();
                    }
                })
                .setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sets the same flag as "Rate Now" but opens no store page; either answer
                        // ends the prompts for as long as the preferences are kept.
                        prefs.edit().putBoolean("aap_rate_done", true).apply();
                    }
                })
                .show();
    }

    /**
     * True when the latest version code in "aap_prefs" is above the installed one.
     */
    public boolean updateReady() {
        try {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // With no latest version stored, the default 0 is not above any positive installed
            // code. Example: installed 12 with stored 13 gives true; stored 12 gives false.
            return getPrefs().getInt("aap_latest_version", 0) > installed;
        } catch (PackageManager.NameNotFoundException e) {
            // The check then answers false instead of throwing.
            return false;
        }
    }

    public void presentUpdate(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Update Available")
                .setMessage("A new version of " + getAppName() + " is ready on " + getMarketName() + ".")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only "Update" acts. "Later" has no listener and just closes the dialog,
                        // and nothing is stored, so the prompt can appear again at the next check.
                        openStorePage(activity);
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
